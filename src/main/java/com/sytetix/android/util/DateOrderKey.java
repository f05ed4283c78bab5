package com.sytetix.android.util;

import java.util.Date;

/**
 * Sort key that orders by date, then by the order value. Unless the order equals "0", the date is
 * cut to whole seconds, so 12:00:00.750 becomes 12:00:00.000.
 */
public class DateOrderKey
			implements Comparable<DateOrderKey>{
		private final Date x;
		private final Comparable y;

		public DateOrderKey(Date date, Comparable order){
			y = order;
			// milliseconds are kept only when the order is "0"
			if (!y.equals("0")){
				//remove milliseconds in the date
				x = new Date(date.getTime() / 1000 * 1000);
			} else{
				x = date;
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
			return x.equals(dateOrderKey.x) && y.equals(dateOrderKey.y);
		}

		@Override
		public int hashCode(){
			int result = 13 * x.hashCode(); // Builtin hashCode() works fine.
			result += y.hashCode();
			return result;
		}

		@Override
		public int compareTo(DateOrderKey otherDateOrder){
			int result = x.compareTo(otherDateOrder.x);
			if (result == 0){
				result = y.compareTo(otherDateOrder.y);
			}
			return result;
		}

		@Override
		public String toString(){
			return "date:" + x + " order:" + y;
		}
	}
