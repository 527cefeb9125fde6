package com.welvozo.remote.client;

import android.net.Uri;
import android.nfc.NdefRecord;

/**
 * Record built from an external-type NDEF record whose payload is parsed as a URI with query
 * parameters.
 */
public class DefaultBehavior implements MyNDEFRecord {
	private final String mType;

	private String mBoxID;
	private String mBoxBlueToothSSID;
	private String mBoxBlueToothPIN;
	private String mBoxWifiP2PSSID;
	private String mBoxWifiP2PPIN;
	private String mPreferConnectionType;
	
	private DefaultBehavior(String ID,
			String BTSSID,
			String BTPIN,
			String P2PSSID,
			String P2PPIN,
			String Prefer) {
		mType = "DefaultBehavior";
		mBoxID = ID;
		mBoxBlueToothSSID = BTSSID;
		mBoxBlueToothPIN = BTPIN;
		mBoxWifiP2PSSID = P2PSSID;
		mBoxWifiP2PPIN = P2PPIN;
		mPreferConnectionType = Prefer;
	}
	
	@Override
	public String dump() {
		return "Box ID:"+mBoxID;
	}
	@Override
	public String getType() {
		return mType;
	}
	
	public String getBoxID() {
		return mBoxID;
	}
	
	public static DefaultBehavior parse(NdefRecord record) {
		short tnf = record.getTnf();
		// Any TNF other than external type is rejected, and isme relies on that exception.
		if (tnf != NdefRecord.TNF_EXTERNAL_TYPE) {
			throw new IllegalArgumentException("Unsupported TNF :" + tnf);
		}
		
		// The payload is decoded with the platform default charset.
		Uri uri = Uri.parse(new String(record.getPayload()));
		// It is valid to omit the optional parameter, but not Box ID
        String BoxID = uri.getQueryParameter("ID");
        // All other parameters may be absent and then stay null.
        if (BoxID == null)
        	throw new IllegalArgumentException("Box ID is not given!");
		return new DefaultBehavior(BoxID,
				uri.getQueryParameter("BTSSID"),
				uri.getQueryParameter("BTPIN"),
				uri.getQueryParameter("P2PSSID"),
				uri.getQueryParameter("P2PPIN"),
				uri.getQueryParameter("Prefer"));
	}
	
    /**
     * If this record is a DefaultBehavior record
     * @return true if this record is a DefaultBehavior record; otherwise, false
     */
    public static boolean isme(NdefRecord record) {
    	// Detects the record type by attempting a full parse; an IllegalArgumentException, or the
    	// UnsupportedOperationException of a payload URI that is not hierarchical, means no match.
    	boolean result = false;
        try {
        	parse(record);
            result = true;
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            // Do nothing, just means it is not a DefaultBehavior record
        }
        return result;
    }
    
}
