/*
 * Sends a client's device details and push settings in a message of type "client_update". The
 * single constructor sets the type through the base reset and stores both objects; setters can
 * replace either one later. The string form adds a braced block for each object after the base
 * fields.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.PushData;

/*
 * Updates the device information and push configuration of a client
 */
public class ClientUpdate extends VapMessage {

        private DeviceInfo device_info;
        private PushData push_data;                // configuration information for push

        public ClientUpdate(DeviceInfo device_info, PushData push_data) {
            // No null check, so either object may be null, and it then prints as "null".
            super.reset("client_update");
            this.device_info = device_info;
            this.push_data = push_data;
        }

        @Override
        public String toString() {
            // Delegates to the parent, which presumably builds its text through
            // appendFieldsToString.
            return super.toString();
        }

        @Override
        protected void appendFieldsToString(StringBuffer sb) {
            super.appendFieldsToString(sb);
            // The labels "device_info_type" and "remote_push_type" differ from the field names, so
            // search the output by these labels.
            sb.append("  device_info_type: { ");
            sb.append(device_info);
            sb.append("  }");
            sb.append('\n');
            sb.append("  remote_push_type: { ");
            sb.append(push_data);
            sb.append("  }");
            sb.append('\n');
        }

        public DeviceInfo getDeviceInfoType() {
            return device_info;
        }

        public void setDeviceInfoType(DeviceInfo device_info) {
            this.device_info = device_info;
        }

        public PushData getPushData() {
            return push_data;
        }

        public void setPushData(PushData push_data) {
            this.push_data = push_data;
        }
}
