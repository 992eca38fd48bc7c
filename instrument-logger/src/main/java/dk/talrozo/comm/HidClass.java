/*
 * Abstract base for USB HID instruments that also offers the packet-level CommDataInterface; it
 * derives numeric forms of the USB serial number to match configured addresses and to build a
 * short serial id.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.LoadDeviceConfig;

import java.io.UnsupportedEncodingException;

public abstract class HidClass extends CommInterface implements CommDataInterface{

	protected int vendor=0;
	protected int product=0;
	protected String usbSerialNo=null;
	protected LoadDeviceConfig.LoadDevice ld = null;
	

	@Override
	public String getAddress() {
		return (usbSerialNo==null?"":usbSerialNo);
	}
	
	
	protected long usbSerialNoAsLong() {
		if (usbSerialNo==null || usbSerialNo.length()==0)
			return 0L;
		long ret=0L;
		byte []b;
		try {
			b = usbSerialNo.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return 0L;
		}
		for(int i=0;i<b.length;i++)
			ret += ((b[i]&0xFF)<<((i*8)%64));
		if (ret<0)
			ret=-ret;
		return ret;
	}

	protected String usbSerialNoAsAddress() {
		if (usbSerialNo==null || usbSerialNo.length()==0)return "";
		long n = usbSerialNoAsLong()%100000000L;
		return Long.toString(n);
	}
	
	protected boolean UsbSerialMatch(LoadDeviceConfig.LoadDevice ld) {
		String addr = ld.getAddress();
		// A blank or "-" configured address is filled with this device's derived address and
		// accepted, so the configuration entry changes as a side effect.
		if (addr==null || addr.trim().length()==0 || addr.equals("-")) {
			ld.setAddress(usbSerialNoAsAddress());
			return true;
		}
		return ld.getAddress().equals(usbSerialNoAsAddress());
	}

	
	@Override
	public int getSerialId() {
		long n = usbSerialNoAsLong();
		// Without a serial the vendor and product ids are summed; the result is cut to two decimal
		// digits, so 16961 gives 61.
		if (n==0L) n = vendor+product;
		return (int) (n % 100L);
	}
}
