// Stand-in for a site's DNS server (the name server of the configuration-code domain that DnsManager
// asks for the SRV and TXT records of a code): answers UDP queries from the records of a zone file,
// with dnsjava's message classes. No recursion, no TCP, no zone transfers.
package dns;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Logger;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.Zone;

public class ZoneDnsResponder implements Closeable {
    private static Logger log = Logger.getLogger(ZoneDnsResponder.class.getName());

    private final Zone zone;
    private final DatagramSocket socket;

    /**
     * Reads the zone file (origin given by the file's $ORIGIN or by origin) and answers queries
     * sent to the address until closed.
     */
    public ZoneDnsResponder(InetSocketAddress address, Name origin, File zoneFile) throws IOException {
        zone = new Zone(origin, zoneFile.getPath());
        socket = new DatagramSocket(address);
        Thread thread = new Thread(this::serve, "ZoneDnsResponder-" + address.getPort());
        thread.setDaemon(true);
        thread.start();
        log.info("Answering DNS queries for " + origin + " on " + address);
    }

    private void serve() {
        byte[] buffer = new byte[Message.MAXLENGTH];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] answer = answer(new Message(Arrays.copyOf(packet.getData(), packet.getLength()))).toWire(512);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (SocketException e) {
                // closed
            } catch (IOException e) {
                log.warning("Cannot answer a DNS query: " + e);
            }
        }
    }

    /** The answer from the zone: the records of the name and type, NXDOMAIN for a name it does not hold, REFUSED outside it. */
    private Message answer(Message query) {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        Record question = query.getQuestion();
        if (question == null) {
            response.getHeader().setRcode(Rcode.FORMERR);
            return response;
        }
        response.addRecord(question, Section.QUESTION);
        Name name = question.getName();
        if (!name.subdomain(zone.getOrigin())) {
            response.getHeader().setRcode(Rcode.REFUSED);
            return response;
        }
        response.getHeader().setFlag(Flags.AA);
        SetResponse found = zone.findRecords(name, question.getType());
        if (found.isSuccessful()) {
            for (RRset rrset : found.answers()) {
                for (Iterator<?> records = rrset.rrs(); records.hasNext(); ) {
                    response.addRecord((Record) records.next(), Section.ANSWER);
                }
            }
        } else {
            if (found.isNXDOMAIN()) {
                response.getHeader().setRcode(Rcode.NXDOMAIN);
            }
            response.addRecord(zone.getSOA(), Section.AUTHORITY);
        }
        log.info("DNS " + name + " " + question.getType() + ": " + Rcode.string(response.getHeader().getRcode())
                + ", " + response.getSectionArray(Section.ANSWER).length + " records");
        return response;
    }

    @Override
    public void close() {
        socket.close();
    }
}
