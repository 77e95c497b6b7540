/*
 * Holds the tuning parameters for one broadcast or IP transport together with its last measured
 * signal quality, as a plain mutable bean. The int in mType picks which group of fields matters:
 * frequency and bandwidth for terrestrial and ISDB-T, symbol rate and modulation for cable and
 * satellite, address and port for IP. The many int constants are codes kept in those fields, and
 * every setter stores its value unchecked. toString renders a short summary per type,
 * compareSignal ranks two transports by measured quality, and Util maps the same fields to and
 * from JSON.
 */
package com.zenvarel.jcas.dtvfs;

import java.util.Locale;

/**
 * No method synchronizes or validates, so an instance shared between threads needs outside
 * coordination, and out-of-range codes are stored as given.
 */
public class Transport {

	/**
	 * Values kept in mType; toString and Util switch on them, and any other int falls to their
	 * default branches.
	 */
	public final static int TYPE_OTHER         =     0; // arbitrary physical layer (vendor defined)
	public final static int TYPE_TERRESTRIAL   =     1; // DVB-T
	public final static int TYPE_CABLE         =     2; // DVB-C
	public final static int TYPE_SATELLITE     =     3; // DVB-S
	public final static int TYPE_IP            =     4; // IP: ipAddress
	public final static int TYPE_TERRESTRIAL_2 =     5; // DVB-T2
	public final static int TYPE_ISDBT         =     6; // ISDB-T
	public final static int TYPE_SATELLITE_2   =     7; // DVB-S2

	/** Modulation */
	public final static int MODULATION_QPSK             =  0;
	/**
	 * With MODULATION_QPSK at 0, a transport whose modulation was never set reads as QPSK.
	 */
	public final static int MODULATION_QAM_16           =  1;
	public final static int MODULATION_QAM_32           =  2;
	public final static int MODULATION_QAM_64           =  3;
	public final static int MODULATION_QAM_128          =  4;
	public final static int MODULATION_QAM_256          =  5;
	public final static int MODULATION_QAM_AUTO         =  6;
	public final static int MODULATION_VSB_8            =  7;
	public final static int MODULATION_VSB_16           =  8;
	public final static int MODULATION_PSK_8            =  9;
	public final static int MODULATION_APSK_16          = 10;
	public final static int MODULATION_APSK_32          = 11;
	public final static int MODULATION_DQPSK            = 12;
	public final static int MODULATION_QAM_4_NR         = 13;

	/** Guard interval */

	public final static int GUARD_INTERVAL_1_32         =  0;
	/**
	 * Codes are not ordered by interval length: AUTO is 4, after 1/4, and 1/128, 19/128 and 19/256
	 * follow it as 5 to 7. mGuardInterval starts at AUTO.
	 */
	public final static int GUARD_INTERVAL_1_16         =  1;
	public final static int GUARD_INTERVAL_1_8          =  2;
	public final static int GUARD_INTERVAL_1_4          =  3;
	public final static int GUARD_INTERVAL_AUTO         =  4;
	public final static int GUARD_INTERVAL_1_128        =  5;
	public final static int GUARD_INTERVAL_19_128       =  6;
	public final static int GUARD_INTERVAL_19_256       =  7;

	/** LNB selection */
	public final static boolean PRIORITY_DEFAULT                 = true;

	/** Transmission mode */
	public final static int TRANSMISSION_2K                 =  0;
	/**
	 * AUTO sits at 2 between 8K and 4K, so the codes do not follow the size in the name;
	 * mTransmission starts at AUTO.
	 */
	public final static int TRANSMISSION_8K                 =  1;
	public final static int TRANSMISSION_AUTO               =  2;
	public final static int TRANSMISSION_4K                 =  3;
	public final static int TRANSMISSION_1K                 =  4;
	public final static int TRANSMISSION_16K                =  5;
	public final static int TRANSMISSION_32K                =  6;

	/** Hierarchy */
	public final static int HIERARCHY_NONE                  =  0;
	public final static int HIERARCHY_1                     =  1;
	public final static int HIERARCHY_2                     =  2;
	/**
	 * Code 3 stands for the name ending in 4, so the numeric value is not the factor in the name.
	 */
	public final static int HIERARCHY_4                     =  3;
	public final static int HIERARCHY_AUTO                  =  4;
	
	/** Spectral inversion */
	public final static int INVERSION_ON	                 =   0;
	/**
	 * INVERSION_ON is 0, so a zero inversion means on rather than off; mInversion starts at AUTO.
	 */
	public final static int INVERSION_OFF                    =   1;
	public final static int INVERSION_AUTO                   =   2;

	/** @brief Code Rate (high and low priority) */
	public final static int CODE_RATE_NONE                  = 0;
	/**
	 * Codes follow fraction order up to 8/9, then AUTO at 9, and 3/5, 9/10 and 2/5 come after as
	 * 10 to 12, out of that order. Both HP and LP rates start at AUTO.
	 */
	public final static int CODE_RATE_1_2                   = 1;
	public final static int CODE_RATE_2_3                   = 2;
	public final static int CODE_RATE_3_4                   = 3;
	public final static int CODE_RATE_4_5                   = 4;
	public final static int CODE_RATE_5_6                   = 5;
	public final static int CODE_RATE_6_7                   = 6;
	public final static int CODE_RATE_7_8                   = 7;
	public final static int CODE_RATE_8_9                   = 8;
	public final static int CODE_RATE_AUTO                  = 9;
	public final static int CODE_RATE_3_5                   = 10;
	public final static int CODE_RATE_9_10                  = 11;
	public final static int CODE_RATE_2_5                   = 12;
        
	/** Input Modulation, frequency spectrum mode*/
	public final static int QAM_ANNEX_AUTO			           =      0;
	public final static int QAM_ANNEX_A			      	       =      1;
	public final static int QAM_ANNEX_B			      	       =      2;


	/** Antena polarization */
	public final static int POLARIZATION_OFF 			              = 0;
	public final static int POLARIZATION_LINEAR_HORIZONTAL 	      = 1;
	public final static int POLARIZATION_LINEAR_VERTICAL           = 2;
	public final static int POLARIZATION_CIRCULAR_LEFT             = 3;
	public final static int POLARIZATION_CIRCULAR_RIGHT            = 4;

	
	/** @brief Pilot */
	public final static int PILOT_ON           				     =      0;
	public final static int PILOT_OFF 	          			     =      1;
	public final static int PILOT_AUTO            			     =      2;

	/** Roll-off */
	public final static int ROLLOFF_0_35                          = 0;
	/**
	 * mRollOff starts at 0, which is ROLLOFF_0_35 rather than AUTO.
	 */
	public final static int ROLLOFF_0_25                          = 1;
	public final static int ROLLOFF_0_20                          = 2;
	public final static int ROLLOFF_AUTO                          = 3;

	/** streaming protocol */
	public final static int STREAMING_PROTOCOL_UNKNOWN         = 0;// Default: UDP MPEG2 TS Raw data
	public final static int STREAMING_PROTOCOL_UDP             = 1;// UDP MPEG2 TS Raw data
	public final static int STREAMING_PROTOCOL_RTP             = 2;// RTP MPEG2 TS


	/**
	 * mPlpMode starts at UNDEFINED; Util adds plp_id to DVB-T2 JSON only for any other mode, and
	 * reading plp_id back sets MANUAL.
	 */
	public final static int PLP_MODE_UNDEFINED = 0;
	public final static int PLP_MODE_AUTO = 1;
	public final static int PLP_MODE_MANUAL = 2;

	//parameter
	private int mType; //Transport Type (DVB-T, DVB-C, DVB-S, DVB-S2, DVB-T2, ISDB-T, ...)
	/**
	 * Read by toString only for TYPE_OTHER, where a null value makes it fall back to
	 * Object.toString.
	 */
	private String mTypeStr;//Transport Type String, filled if mType is "other"
	private String mUri; //URI(if exists)
	private int mFrequency;      // Frequency(DVB-T/T2, DVB-C, DVB-S/S2)
	private int mSymbolRate;     // Symbol Rate(DVB-C, DVB-S/S2)
	private int mBandwidth;      // Bandwidth(DVB-T/T2, DVB-C)
	/**
	 * setBandwidth raises this flag; setBandwidthSet can override it afterward, as Util does with
	 * the stored flag.
	 */
	private boolean mBandwidthSet = false;      // whether bandwidth is set
	private int mModulation;      //Modulation(DVB-C, DVB-S/S2)
	private int mInversion = INVERSION_AUTO;     // Spectral inversion(DVB-C)
	private int mGuardInterval = GUARD_INTERVAL_AUTO;   // Guard Interval(DVB-T/T2)
	private boolean mPriority = PRIORITY_DEFAULT;         // LNB selection(DVB-T/T2)
	private int mHierarchy = HIERARCHY_AUTO;      //Hierarchy(DVB-T/T2)
	private int mTransmission = TRANSMISSION_AUTO;   //Transmission Mode(DVB-T/T2)
	private int mCodeRateHP = CODE_RATE_AUTO;   // High Priority Code Rate(DVB-T/T2)
	private int mCodeRateLP = CODE_RATE_AUTO;   // Low Priority Code Rate(DVB-T/T2)

	// PlP Parameters
	private final static int PLP_MAX = 256;
	private int mPlpMode; // PLP mode, use PLP_MODE_UNDEFINED if you don't wan to bother with PLP
	private int mPlpId; // PLP id, used in tune
	private int mPlpGroupId; // PLP group id, not used
	private int mPlpNum; // total number of PLP in the stream
	/**
	 * getPlpId(int) reads this list and answers 0 while it is null.
	 */
	private int[] mPlpIds; // PlP id list

	private int mAnnexType;      //Modulation(DVB-C)	
	private String mSatelliteName; //Name of Satellite  (DVB-S/S2)
	private int mFecInner; //FEC inner (DVB-S/S2)
	private int mPolarization; // Polarisation Type (DVB-S/S2)
	private int mPilot;		// Pilot (DVB-S2)
	private int mRollOff;		// Roll-off (DVB-S2)
	//end of dvb specific

	private String mIpAddress; //Ip address (IP)
	private int mIpPort; // Port number (IP)
	
	//Measurement result
	private float mBitErrorRate; // The Bit Error Rate
	private float mPreBitErrorRate;
	private float mPostBitErrorRate;
	private float mSignalNoiseRatio; //Signal to Noise of frontend
	private float mSignalStrength; //Signal Strength of frontend
	/**
	 * This field and those below have getters only; the class never assigns them, so on a new
	 * instance they read 0 or false.
	 */
	private boolean mTuned;
	private int mStreamingProtocol;
	private int mNbReceivedPackets;
	private int mNetworkJitter;
	private int mNbLostPackets;
	private int mNbRequestedPackets;
	private int mNbRecoveredPackets;
	private int mNbReorderedPackets;
	
	/**
	 * Reassigns the defaults the field initializers already gave; all other numeric fields stay 0,
	 * so mType is TYPE_OTHER, modulation QPSK and PLP mode UNDEFINED until set.
	 */
	public Transport() {
		super();
		mInversion = INVERSION_AUTO;     // Spectral inversion(DVB-C)
		mGuardInterval = GUARD_INTERVAL_AUTO;   // Guard Interval(DVB-T/T2)
		mPriority = PRIORITY_DEFAULT;         // LNB selection(DVB-T/T2)
		mHierarchy = HIERARCHY_AUTO;      //Hierarchy(DVB-T/T2)
		mTransmission = TRANSMISSION_AUTO;   //Transmission Mode(DVB-T/T2)
		mCodeRateHP = CODE_RATE_AUTO;   // High Priority Code Rate(DVB-T/T2)
		mCodeRateLP = CODE_RATE_AUTO;   // Low Priority Code Rate(DVB-T/T2)
	}

	/**
	 * Runs the no-arg constructor first so the AUTO defaults hold, then stores type without
	 * checking it against the TYPE_ constants; mType has no setter, so it is fixed here.
	 */
	public Transport(int type) {
		this();
		mType = type;
	}

	public int getType(){
		return mType;
	}

	public void setTypeStr(String str) {
		mTypeStr = str;
	}
	
	public void setUri(String uri) {
		mUri = uri;
	}

	public String getUri() {
		return mUri;
	}

	public String getTypeStr() {
		return mTypeStr;
	}
	
	public void setFrequency(int frequency){
		this.mFrequency = frequency;
	}
	public int getFrequency(){
		return mFrequency;
	}
	/**
	 * Also marks bandwidth as set, even for 0; a later setBandwidthSet(false) clears only the
	 * flag, not the value.
	 */
	public void setBandwidth(int bandwidth){
		this.mBandwidth = bandwidth;
		mBandwidthSet = true;
	}
	public int getBandwidth(){
		return mBandwidth;
	}
	public void setBandwidthSet(boolean flag){
		this.mBandwidthSet = flag;
	}
	public boolean isBandwidthSet(){
		return mBandwidthSet;
	}
	public void setModulation(int modulation){
		this.mModulation = modulation;
	}
	public int getModulation(){
		return mModulation;
	}
	public void setCodeRateHP(int codeRate){
		this.mCodeRateHP = codeRate;
	}
	public int getCodeRateHP(){
		return mCodeRateHP;
	}

	public void setCodeRateLP(int codeRate){
		this.mCodeRateLP = codeRate;
	}
	public int getCodeRateLP(){
		return mCodeRateLP;
	}
	public void setInversion(int inversion){
		this.mInversion = inversion;
	}
	public int getInversion(){
		return mInversion;
	}
	public void setGuardInterval(int guardInterval){
		this.mGuardInterval = guardInterval;
	}
	public int getGuardInterval(){
		return mGuardInterval;
	}
	public void setPriority(boolean priority){
		this.mPriority = priority;
	}
	public boolean getPriority(){
		return mPriority;
	}
	public void setHierarchy(int hierarchy){
		this.mHierarchy = hierarchy;
	}
	public int getHierarchy(){
		return mHierarchy;
	}
	public void setTransmission(int transmission){
		this.mTransmission = transmission;
	}
	public int getTransmition(){
		return mTransmission;
	}
	public void setSymbolRate(int symbolRate){
		this.mSymbolRate = symbolRate;
	}
	public int getSymbolRate(){
		return mSymbolRate;
	}
	public void setAnnexType(int annexType){
		this.mAnnexType = annexType;
	}
	public int getAnnexType(){
		return mAnnexType;
	}
	public void setSatelliteName(String satellite){
		this.mSatelliteName = satellite;
	}
	public String getSatelliteName(){
		return mSatelliteName;
	}
	public void setFecInner(int fecInner){
		this.mFecInner = fecInner;
	}
	public int getFecInner(){
		return mFecInner;
	}
	public void setPilot(int pilot){
		this.mPilot = pilot;
	}
	public int getPilot(){
		return mPilot;
	}
	public void setRollOff(int rollOff){
		this.mRollOff = rollOff;
	}
	public int getRollOff(){
		return mRollOff;
	}
	public void setPolarization(int polarization){
		this.mPolarization = polarization;
	}
	public int getPolarization(){
		return mPolarization;
	}

	public void setIpAddress(String ipAddress){
		this.mIpAddress = ipAddress;
	}

	public String getIpAddress(){
		return mIpAddress;
	}

	public void setIpPort(int ipPort){
		this.mIpPort = ipPort;
	}

	public int getIpPort(){
		return mIpPort;
	}

	public float getBitErrorRate() {
		return mBitErrorRate;
	}

	public void setBitErrorRate(float bitErrorRate) {
		this.mBitErrorRate = bitErrorRate;
	}

	public float getPreBitErrorRate() {
		return mPreBitErrorRate;
	}

	public void setPreBitErrorRate(float preBitErrorRate) {
		this.mPreBitErrorRate = preBitErrorRate;
	}

	public float getPostBitErrorRate() {
		return mPostBitErrorRate;
	}

	public void setPostBitErrorRate(float postBitErrorRate) {
		this.mPostBitErrorRate = postBitErrorRate;
	}

	public float getSignalNoiseRatio() {
		return mSignalNoiseRatio;
	}

	public void setSignalNoiseRatio(float signalNoiseRatio) {
		this.mSignalNoiseRatio = signalNoiseRatio;
	}

	public float getSignalStrength() {
		return mSignalStrength;
	}

	public void setSignalStrength(float signalStrength) {
		this.mSignalStrength = signalStrength;
	}

	public boolean isTuned() {
		return mTuned;
	}

	public int getStreamingProtocol() {
		return mStreamingProtocol;
	}

	public int getNbReceivedPackets() {
		return mNbReceivedPackets;
	}

	public int getNetworkJitter() {
		return mNetworkJitter;
	}

	public int getNbLostPackets() {
		return mNbLostPackets;
	}

	public int getNbRequestedPackets() {
		return mNbRequestedPackets;
	}

	public int getNbRecoveredPackets() {
		return mNbRecoveredPackets;
	}

	public int getNbReorderedPackets() {
		return mNbReorderedPackets;
	}

	/**
	 * Returns true when this transport has the better signal: a lower bit error rate wins
	 * outright, and only on an exact tie does a higher signal-to-noise ratio decide. Example:
	 * rates 0.001 against 0.002 give true whatever the ratios; equal rates with SNR 20 against 18
	 * give true; equal rates and equal SNR give false. A NaN rate fails both comparisons and is
	 * treated as a tie. t must be non-null.
	 */
	public Boolean compareSignal(Transport t) {
		if (getBitErrorRate() < t.getBitErrorRate()) {
			return true;
		} else if (getBitErrorRate() > t.getBitErrorRate()) {
			return false;
		} else {
            /* Bit error rates are equal,
             * compare signal-noise-ratio as secondary information
             */
			if (getSignalNoiseRatio() > t.getSignalNoiseRatio()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// Scaled values use integer division and truncate: frequency 474000000 prints as 474000
		// and bandwidth 8000000 as 8. Locale.US keeps the digits in ASCII form whatever the device
		// locale.
		switch (mType) {
			case TYPE_OTHER:
				// Without a type string an other-type transport prints the default Object form,
				// the same as an unrecognized type.
				if (mTypeStr == null)
					return super.toString();
				return String.format("other[%s]", mTypeStr);
			case TYPE_TERRESTRIAL:
                return String.format(Locale.US,"dvb-t[freq:%dkHz, bw:%dMhz]", mFrequency/1000, mBandwidth/1000000);
			case TYPE_CABLE:
                return String.format(Locale.US,"dvb-c[freq:%dkHz, sr:%dkbauds, mod:%s]",
						 mFrequency/1000, mSymbolRate/1000, Installer.getModulationDescription(mModulation));
			case TYPE_SATELLITE:
                // Satellite frequency is printed unscaled while symbol rate is divided by 1000,
                // e.g. 27500000 prints as 27500.
                return String.format(Locale.US,"dvb-s[freq:%dkHz, sr:%dkbauds, mod:%s]",
						mFrequency, mSymbolRate/1000, Installer.getModulationDescription(mModulation));
			case TYPE_SATELLITE_2:
                return String.format(Locale.US,"dvb-s2[freq:%dkHz, sr:%dkbauds, mod:%s]",
						mFrequency, mSymbolRate/1000, Installer.getModulationDescription(mModulation));
			case TYPE_IP:
                return String.format(Locale.US,"ip[%s:%d]", mIpAddress, mIpPort);
			case TYPE_TERRESTRIAL_2:
                return String.format(Locale.US,"dvb-t2[freq:%dkHz, bw:%dMhz]", mFrequency/1000, mBandwidth/1000000);
			case TYPE_ISDBT:
                return String.format(Locale.US,"isdb-t[freq:%dkHz, bw:%dMhz]", mFrequency/1000, mBandwidth/1000000);
		}
		return super.toString();
	}


    public void setPlpNum(int plpNum) {
		mPlpNum = plpNum;
    }

	public void setPlpMode(int mode) {
		mPlpMode = mode;
	}

	public void setPlpId(int id) {
		mPlpId = id;
	}

	public int getPlpMode() {
		return mPlpMode;
	}

	public int getPlpNum() {
		// Clamps to PLP_MAX: a stored count of 300 reads as 256, while smaller and negative counts
		// pass through.
		if (mPlpNum > PLP_MAX) {
			return PLP_MAX;
		} else {
			return mPlpNum;
		}
	}

	public int getPlpId(int index) {
		// Bounds the index by the raw mPlpNum, not the clamped count, and answers 0 when no id
		// list exists or the index is at or past the count.
		if ((mPlpIds == null) || (index >= mPlpNum)) {
			return 0;
		} else {
			return mPlpIds[index];
		}
	}

	/**
	 * Returns the single PLP id used for tuning, which Util serializes, as opposed to an entry of
	 * the indexed list.
	 */
	public int getPlpId() {
		return mPlpId;
	}
}
