/*
 * Sort key that pairs a date with a tie-breaking order value. Keys compare by date first and by
 * order only when the dates are equal. equals and hashCode use the same two fields, so the key
 * behaves consistently in hashed and sorted collections.
 */
package com.sytetix.android.util;

import java.util.Date;

public class DateOrderKey
			implements Comparable<DateOrderKey>{
		private final Date date;
		private final Comparable order;

		/**
		 * Truncates the date to whole seconds unless order equals the String "0". For example,
		 * 12345 ms becomes 12000 ms, so keys made within the same second fall back to comparing by
		 * order.
		 */
		public DateOrderKey(Date date, Comparable order){
			this.order = order;
			// milliseconds are kept only when the order is "0"
			if (!this.order.equals("0")){
				//remove milliseconds in the date
				this.date = new Date(date.getTime() / 1000 * 1000);
			} else{
				this.date = date;
			}
		}

		@Override
		public boolean equals(Object o){
			if (this == o){
				return true;
			}
			if (!(o instanceof DateOrderKey)){
				return false;
			}
			DateOrderKey dateOrderKey = (DateOrderKey)o;
			return date.equals(dateOrderKey.date) && order.equals(dateOrderKey.order);
		}

		@Override
		public int hashCode(){
			int result = 13 * date.hashCode(); // Builtin hashCode() works fine.
			result += order.hashCode();
			return result;
		}

		@Override
		public int compareTo(DateOrderKey otherDateOrder){
			int result = date.compareTo(otherDateOrder.date);
			if (result == 0){
				result = order.compareTo(otherDateOrder.order);
			}
			return result;
		}

		@Override
		public String toString(){
			return "date:" + date + " order:" + order;
		}
	}
