package com.zenvarel.jcas.dtvfs;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the Dtvfs installer file.
 *
 * <p> Services, LNB and settings are sent to the Dtvfs as extended
 * attributes of the installer file, service lists are written to it
 * as JSON strings.
 */
public class Installer {

    private static final String TAG = "Dtvfs";

    // Installer file path.
    private static final String ROOT_PATH = "/mnt/dtvfs";
    private static final String LIVE_PATH = "live";
    private static final String INSTALLER_PATH = "/mnt/dtvfs/installer";

    // Xattr names.
    private static final String DTV_XATTR_INSTALL = "user.installer.add_service";
    private static final String DTV_XATTR_UNINSTALL = "user.installer.del_service";
    private static final String DTV_XATTR_INSTALL_LNB = "user.installer.install_lnb";
    private static final String DTV_XATTR_TIMESHIFT_PATH = "user.timeshift.path";
    private static final String DTV_XATTR_TIMESHIFT_POOL_SIZE = "user.timeshift.pool_size";
    private static final String DTV_XATTR_LNA_SETTING = "user.lna.setting";

    // Service json attribute names.
    private static final String DTVFS_SERVICE_URI = "uri";
    private static final String DTVFS_SERVICE_NAME = "name";
    private static final String DTVFS_SERVICE_TYPE = "service-type";
    private static final String DTVFS_SERVICE_ENTRY_NAME = "entry-name";
    private static final String DTVFS_SERVICE_ENTRY_PATH = "entry-path";

    // Transports parameters names
    private static final String DTVFS_TRANSPORT_TYPE = "type";
    private static final String DTVFS_TRANSPORT_FREQUENCY = "frequency";
    private static final String DTVFS_TRANSPORT_BANDWIDTH = "bandwidth";
    private static final String DTVFS_TRANSPORT_SYMBOL_RATE = "symbol-rate";
    private static final String DTVFS_TRANSPORT_INVERSION = "inversion";
    private static final String DTVFS_TRANSPORT_QAM_MODE = "qam-mode";
    private static final String DTVFS_TRANSPORT_FEC_INNER = "fec-inner";
    private static final String DTVFS_TRANSPORT_CONSTELLATION = "constellation";
    private static final String DTVFS_TRANSPORT_QAM_ANNEX = "qam-annex";
    private static final String DTVFS_TRANSPORT_WEST_EAST_FLAG = "west-east-flag";
    private static final String DTVFS_TRANSPORT_POLARIZATION = "polarization";
    private static final String DTVFS_TRANSPORT_ORBITAL_POSITION = "orbital-position";
    private static final String DTVFS_TRANSPORT_PILOT = "pilot";
    private static final String DTVFS_TRANSPORT_SAT_MODE = "sat-mode";
    private static final String DTVFS_TRANSPORT_SAT_NAME = "sat-name";
    private static final String DTVFS_TRANSPORT_ROLL_OFF = "roll-off";
    private static final String DTVFS_TRANSPORT_CODE_RATE_HP = "code-rate-hp";
    private static final String DTVFS_TRANSPORT_CODE_RATE_LP = "code-rate-lp";
    private static final String DTVFS_TRANSPORT_GUARD_INTERVAL = "guard-interval";
    private static final String DTVFS_PRIORITY = "priority";
    private static final String DTVFS_TRANSPORT_HIERARCHY_INFO = "hierarchy-information";
    private static final String DTVFS_TRANSPORT_TRANSMISSION_MODE = "transmission-mode";
    private static final String DTVFS_TRANSPORT_IP_ADDRESS = "address";
    private static final String DTVFS_TRANSPORT_IP_PORT = "port";
    private static final String DTVFS_TRANSPORT_PLP_MODE = "plp-mode";
    private static final String DTVFS_TRANSPORT_PLP_ID = "plp-id";


    // Uri transports type values.
    private static final String DTVFS_TRANSPORT_TYPE_DVBT = "dvb-t";
    private static final String DTVFS_TRANSPORT_TYPE_DVBT2 = "dvb-t2";
    private static final String DTVFS_TRANSPORT_TYPE_ISDBT = "isdb-t";
    private static final String DTVFS_TRANSPORT_TYPE_DVBC = "dvb-c";
    private static final String DTVFS_TRANSPORT_TYPE_DVBS = "dvb-s";
    private static final String DTVFS_TRANSPORT_TYPE_IP = "ip";

    // Transport sat-mode values.
    private static final int DTVFS_TRANSPORT_SAT_MODE_DVBS = 5;
    private static final int DTVFS_TRANSPORT_SAT_MODE_DVBS2 = 6;

    // Transport bandwidth index values.
    private static final int BANDWIDTH_INDEX_8MHZ = 0;
    private static final int BANDWIDTH_INDEX_7MHZ = 1;
    private static final int BANDWIDTH_INDEX_6MHZ = 2;
    private static final int BANDWIDTH_INDEX_AUTO = 3;
    private static final int BANDWIDTH_INDEX_5MHZ = 4;
    private static final int BANDWIDTH_INDEX_10MHZ = 5;
    private static final int BANDWIDTH_INDEX_1_712 = 6;

    // Uri parameters values to transports parameters frontend values.
    private static final Map<String, Integer> sInversions;
    private static final Map<Integer, Integer> sBandwidths;
    private static final Map<String, Integer> sModulations;
    private static final Map<String, Integer> sGuardIntervals;
    private static final Map<String, Integer> sTransmissions;
    private static final Map<String, Integer> sHierarchies;
    private static final Map<String, Integer> sQamAnnexes;
    private static final Map<String, Integer> sFecInners;
    private static final Map<String, Integer> sRollOffs;
    private static final Map<String, Integer> sPolarizations;

    // Transport Uri mandatories parameters.
    private static final String[] sTerrestrialMandatoryParams = {
        DTVFS_TRANSPORT_FREQUENCY,
    };

    private static final String[] sCableMandatoryParams = {
        DTVFS_TRANSPORT_FREQUENCY,
        "symbol_rate",
        "qam_mode",
    };

    // Static initializations.
    static {
        // Inversion values.
        sInversions = new HashMap<>();
        sInversions.put("on", 0);
        sInversions.put("off", 1);
        sInversions.put("auto", 2);

        // Bandwidth values.
        sBandwidths = new HashMap<>();
        // The key 0 stands for auto. getBandwidth and getBandwidthIndex look it up as their
        // fallback, so this entry must stay.
        sBandwidths.put(1_712_000, BANDWIDTH_INDEX_1_712);
        sBandwidths.put(5_000_000, BANDWIDTH_INDEX_5MHZ);
        sBandwidths.put(6_000_000, BANDWIDTH_INDEX_6MHZ);
        sBandwidths.put(7_000_000, BANDWIDTH_INDEX_7MHZ);
        sBandwidths.put(8_000_000, BANDWIDTH_INDEX_8MHZ);
        sBandwidths.put(10_000_000, BANDWIDTH_INDEX_10MHZ);
        sBandwidths.put(0, BANDWIDTH_INDEX_AUTO);

        // Modulation/constellation values.
        sModulations = new HashMap();
        sModulations.put("qspk", 0);
        sModulations.put("qam_16", 1);
        sModulations.put("qam_32", 2);
        sModulations.put("qam_64", 3);
        sModulations.put("qam_128", 4);
        sModulations.put("qam_256", 5);
        sModulations.put("auto", 6);
        sModulations.put("vsb_8", 7);
        sModulations.put("vsb_16", 8);
        sModulations.put("psk_8", 9);
        sModulations.put("apsk_16", 10);
        sModulations.put("apsk_32", 11);
        sModulations.put("dqspk", 12);
        sModulations.put("qam_4_nr", 13);

        // Guard interval values.
        sGuardIntervals = new HashMap();
        sGuardIntervals.put("auto", 4);
        sGuardIntervals.put("1_128", 5);
        sGuardIntervals.put("1_32", 0);
        sGuardIntervals.put("1_16", 1);
        sGuardIntervals.put("1_8", 2);
        sGuardIntervals.put("1_4", 3);
        sGuardIntervals.put("19_128", 6);
        sGuardIntervals.put("19_256", 7);

        // Transmission values.
        sTransmissions = new HashMap();
        sTransmissions.put("auto", 2);
        sTransmissions.put("1k", 4);
        sTransmissions.put("2k", 0);
        sTransmissions.put("4k", 3);
        sTransmissions.put("8k", 1);
        sTransmissions.put("16k", 5);
        sTransmissions.put("32k", 6);

        // Hierarchy values.
        sHierarchies = new HashMap();
        sHierarchies.put("auto", 4);
        sHierarchies.put("none", 0);
        sHierarchies.put("1", 1);
        sHierarchies.put("2", 2);
        sHierarchies.put("4", 3);

        // QAM annex values.
        sQamAnnexes = new HashMap();
        // "auto" and "a" deliberately share 1. The cable branch leaves the annex at whatever
        // Transport holds unless the type string names annex B.
        sQamAnnexes.put("auto", 1);
        sQamAnnexes.put("a", 1);
        sQamAnnexes.put("b", 2);

        // FEC inner values.
        sFecInners = new HashMap();
        sFecInners.put("none", 0);
        sFecInners.put("1/2", 1);
        sFecInners.put("2/3", 2);
        sFecInners.put("3/4", 3);
        sFecInners.put("4/5", 4);
        sFecInners.put("5/6", 5);
        sFecInners.put("6/7", 6);
        sFecInners.put("7/8", 7);
        sFecInners.put("8/9", 8);
        sFecInners.put("auto", 9);
        sFecInners.put("3/5", 10);
        sFecInners.put("9/10", 11);
        sFecInners.put("2/5", 12);

        // Roll off values.
        sRollOffs = new HashMap();
        sRollOffs.put("0.35", 0);
        sRollOffs.put("0.25", 1);
        sRollOffs.put("0.20", 2);
        sRollOffs.put("auto", 3);

        // Polarization values.
        sPolarizations = new HashMap();
        sPolarizations.put("h", 1);
        sPolarizations.put("v", 2);
        sPolarizations.put("l", 3);
        sPolarizations.put("r", 4);
        sPolarizations.put("auto", 0);
    }

    private RandomAccessFile mFile;

    public Installer() {}

    /**
     * Open the installer file.
     */
    public void prepare() {
        try {
            // Mode "rw" creates the file if it does not exist. On failure mFile stays null, and
            // installServicesList then refuses to write.
            mFile = new RandomAccessFile(INSTALLER_PATH, "rw");
        } catch (IOException e) {
            Log.w(TAG,
                String.format("Installer.prepare: can't open file %s: %s",
                    INSTALLER_PATH, e.getMessage()));
        }
    }

    /**
     * Close the installer file. Do nothing if the installer is already
     * closed.
     */
    public void release() {
        try {
            if (mFile != null) {
                mFile.close();
            }
        } catch (IOException e) {
            Log.i(TAG,
                String.format("Installer.release: can't close file %s: %s",
                    INSTALLER_PATH, e.getMessage()));
        }
        // The field is cleared even when close throws, so calling release again is harmless and a
        // later prepare opens a fresh handle.
        mFile = null;
    }

    /**
     * Install a new service using the provided uri.
     * The Uri is parsed and installed if it can find required and correcly
     * formated parameters.
     * If provided, <var>entryName</var> parameter specifies parameter list entry dedicated to
     * newly installed service.<br/>
     * If not provided, its value is generated from uri scheme and authority components.
     * If provided, <var>entryPath</var> parameter specifies entry path withing
     * installed tree.<br/>
     * If not provided, the live directory is used.
     * Only Digital Tv and Ip schema are currently supported :
     * <ul>
     * <li><b>dvb-t</b>: <i>dvb://tuner.example?type=dvb-t&frequency=12345&bandwidth=8mhz</i> :
     * <ul>
     *  <li>type is mandatory (typical values are dvb-t, isdb-t).</li>
     *  <li>frequency is mandatory and may be followed by multiplier suffix (hz, khz, mhz).</li>
     *  <li>modulation is optional with auto as default value (typical values are qspk, qam_64, qam_32)</li>
     *  <li>bandwidth is optional with auto as default value (typical 8mhz)</li>
     *  <li>invertion is optional with auto as default value (typical values are on, off, auto).</li>
     *  <li>hierarchy is optional with auto as default value (typical values are 1, 2, 4).</li>
     *  <li>transmission is optional with auto as default value (typical values are transmission 2k, 4k, 8k).</li>
     *  <li>guard is optional with auto as default value (typical values are 1_4, 1_8, 1_16, 1_32, 1_128, 19_128, 19_256).</li>
     *  </ul>
     *  If the provided uri contains required parameters, the service is installed, otherwise rejected
     *
     * </li>
     * </ul>
     *
     * Typical uris: dvb://STV0367.dvblna.0xc1.0xc2?type=dvb-t&frequency=250mhz&bandwidth=8mhz&modulation=qspk&inversion=on&guard=1_32&transmission=2k&hierarchy=1
     *
     * <li> <i>rtp://@224.16.0.1:1234</i> </li>
     * <li> <i>udp://@224.16.0.1:1234</i> </li>
     *
     * @param uri the service to install
     * @param entryName the name of the dedicated parameter entry list
     * @param entryPath the entry path within the installed tree
     * @return the entry name of the installed service, or null if fails.
     */
    public String install(Uri uri, String entryName, String entryPath) {
        // Generate default entry name if required.
        if (entryName == null) {
            // Returns null when the uri has no authority. The install is then refused below.
            entryName = getDefaultEntryName(uri);
        }
        if (entryName == null) {
            return null;
        }
        // A relative "live" directory is the default. Callers may pass any other path within the
        // installed tree.
        if (entryPath == null) {
            entryPath = LIVE_PATH;
        }

        // Retrieve a json object describing the service.
        JSONObject json = createJsonServiceFromUriParameters(uri);
        // The result is null only for a uri without a scheme or an authority. A dvb uri with bad
        // parameters still yields a json holding just its uri.
        if (json == null) {
            return null;
        }

        // Store path information.
        setJsonServiceEntryName(json, entryName);
        setJsonServiceEntryPath(json, entryPath);

        // Install service and return its entry name if succeed.
        if (installJsonService(json)) {
            return entryName;
        }
        return null;
    }

    /**
     * Install a service using the provided uri and
     * the digital Tv transport description.
     * @param uri the installed service uri
     * @param name the service name
     * @param serviceType the service type
     * @param transport the description of the transport containing the service
     * @return entry name of the new installed parameter entry list.
     */
    public String install(Uri uri, String name, String serviceType, Transport transport) {
        // Generate default entry name.
        String entryName = getDefaultEntryName(uri);
        if (entryName == null) {
            return null;
        }

        // Retrieve a json object describing the service.
        JSONObject json = createJsonServiceFromTransport(uri, transport);
        if (json == null) {
            return null;
        }

        // Store path information.
        setJsonServiceEntryName(json, entryName);
        setJsonServiceEntryPath(json, LIVE_PATH);
        setJsonServiceName(json, name);
        setJsonServiceType(json, serviceType);

        // Install service and return the parameter list path if succeed.
        if (installJsonService(json)) {
            return entryName;
        }
        return null;
    }

    /**
     * Install the described service to the installer.
     * @param json the service json description
     * @return true if the service was succesfully installed, false otherwise.
     */
    public boolean install(JSONObject json) {
        // The json is sent as is. No entry name or path is added, unlike the Uri overloads.
        return installJsonService(json);
    }

    /**
     * Install Lnb.
     * @param json the lnb json description
     * @return true if the Lnb was succesfully installed, false otherwise.
     */
    public boolean installLnb(JSONObject json) {
        // getBytes() uses the platform default charset. The last argument passes 0 as the flags.
        return IOUtils.setxattr(INSTALLER_PATH,
            DTV_XATTR_INSTALL_LNB, Util.jsonToString(json).getBytes(), 0);
    }

    /*
     * Install a list of transports, each with its services to the installer.
     * @param json the transports json description
     * @return true if the transports were succesfully installed, false otherwise.
     */
    public boolean installServicesList(JSONObject json) {
        // Only the services list uses the opened file. The xattr methods address INSTALLER_PATH
        // directly and work without prepare().
        if (mFile == null) {
            Log.w(TAG, "Installer.installServicesList: installer not ready");
            return false;
        }

        // Write the services list as utf8 string.
        try {
            // writeUTF writes a two-byte length followed by modified UTF-8. Text longer than 65535
            // encoded bytes throws UTFDataFormatException, an IOException, so this returns false.
            // The write starts at the current file pointer, which nothing here moves.
            mFile.writeUTF(json.toString());
            return true;
        } catch (IOException e) {
            Log.w(TAG, String.format("Installer.installServicesList: fails, error:%s", e.getMessage()));
        }

        return false;
    }

    /**
     * Uninstall the described service from the installer.
     * @param uri the service uri
     * @return true if the service was succesfully uninstalled, false otherwise.
     */
    public boolean uninstall(Uri uri) {
        // The whole uri string is the value of the delete attribute. It should match the uri
        // written at install time.
        return IOUtils.setxattr(INSTALLER_PATH,
            DTV_XATTR_UNINSTALL, uri.toString().getBytes(), 0);
    }

    /**
     * Install the json formated service into the dedicated parameter entry.
     * @param json the json description of the service to install
     * @return true if the service has been installed, false otherwise.
     */
    private boolean installJsonService(JSONObject json) {
        return IOUtils.setxattr(INSTALLER_PATH,
            DTV_XATTR_INSTALL, Util.jsonToString(json).getBytes(), 0);
    }

    /**
     * General installer setxattr interface.
     */
    public boolean setxattr(String name, String value) {
        // Any attribute name is passed through unchecked to the installer file.
        return IOUtils.setxattr(INSTALLER_PATH, name, value.getBytes(), 0);
    }

    public boolean setDefaultTimeshiftPath(String value) {
        return IOUtils.setxattr(INSTALLER_PATH,
            DTV_XATTR_TIMESHIFT_PATH, value.getBytes(), 0);
    }

    public boolean setTimeshiftPoolSize(long value) {
        return IOUtils.setxattr(INSTALLER_PATH,
            DTV_XATTR_TIMESHIFT_POOL_SIZE,
            String.format(Locale.US, "%d", value).getBytes(), 0);
    }

    public boolean setLnaEnable(String value) {
        return IOUtils.setxattr(INSTALLER_PATH,
            DTV_XATTR_LNA_SETTING, value.getBytes(), 0);
    }

    /**
     * Set general attribut to the provided json service.
     * @param json the json description of the service to set name
     * @param value the name value
     * @return true if the name was set.
     */
    public static boolean setJsonServiceAttribut(
            JSONObject json, String name, String value) {
        // Returns false when put throws a JSONException, leaving the json unchanged.
        try {
            json.put(name, value);
            return true;
        } catch (JSONException e) {
            // Just keep as is.
        }

        return false;
    }

    /**
     * Set service uri the provided json service.
     * @param json the json description of the service to set name
     * @param value the name value
     * @return true if the name was set.
     */
    public static boolean setJsonServiceUri(JSONObject json, String value) {
        return setJsonServiceAttribut(json, DTVFS_SERVICE_URI, value);
    }

    /**
     * Set service name to the provided json service.
     * @param json the json description of the service to set name
     * @param value the name value
     * @return true if the name was set.
     */
    public static boolean setJsonServiceName(JSONObject json, String value) {
        return setJsonServiceAttribut(json, DTVFS_SERVICE_NAME, value);
    }

    /**
     * Set service type to the provided json service.
     * @param json the json description of the service to set name
     * @param value the type value
     * @return true if the type was set.
     */
    public static boolean setJsonServiceType(JSONObject json, String value) {
        return setJsonServiceAttribut(json, DTVFS_SERVICE_TYPE, value);
    }

    /**
     * Set service entry name to the provided json service.
     * @param json the json description of the service to set the name
     * @param value the name value
     * @return true if the name was set.
     */
    public static boolean setJsonServiceEntryName(JSONObject json, String value) {
        return setJsonServiceAttribut(json, DTVFS_SERVICE_ENTRY_NAME, value);
    }

    /**
     * Set service entry path to the provided json service.
     * @param json the json description of the service to set the path
     * @param value the path value
     * @return true if the path was set.
     */
    public static boolean setJsonServiceEntryPath(JSONObject json, String value) {
        return setJsonServiceAttribut(json, DTVFS_SERVICE_ENTRY_PATH, value);
    }

    /**
     * Retrieve a frequency in Hz from the provided string. Optional multiplier
     * can be added using Hz, KHz or MHz suffix.
     * @param str a string composed of a number plus optional multiplier suffix
     * @return a frequency in Hz or 0 if an erron occured.
     */
    public static int getFrequency(String str) {
        if (str == null) {
            return 0;
        }

        // Compute multiplier from suffix and remove it.
        str = str.toLowerCase();
        int multiplier = 1;
        // The "mhz" and "khz" checks must stay ahead of "hz", because both of those strings also
        // end in "hz". For example, "250MHz" is lowercased to "250mhz", stripped to "250" and
        // multiplied to 250_000_000.
        if (str.endsWith("mhz")) {
            multiplier = 1000000;
            str = str.substring(0, str.length() - 3);
        } else if (str.endsWith("khz")) {
            multiplier = 1000;
            str = str.substring(0, str.length() - 3);
        } else if (str.endsWith("hz")) {
            // A bare "hz" suffix is removed and keeps the multiplier of 1. A string with no suffix
            // is parsed as Hz.
            str = str.substring(0, str.length() - 2);
        }

        // Multiply freqency by its multiplier.
        try {
            // NumberFormatException is a subclass of IllegalArgumentException, so it is caught
            // below. Decimal or padded input such as "2.5mhz" or " 474mhz" therefore yields 0
            // rather than an exception.
            return Integer.parseInt(str) * multiplier;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid frequency param : " + str, e);
        }

        return 0;
    }

    /**
     * Retrieve an inversion value from the provided string.
     * @param str a string composed inversion value
     * @return an inversion value or auto value if invalid parameter is provided.
     */
    public static int getInversion(String str) {
        return getMapValue(str, sInversions);
    }

    /**
     * Retrieve an inversion value description from the provided inversion value.
     * @param value a inversion value
     * @return a string describing the inversion value. String representing
     * the integer if invalid value is provided.
     */
    public static String getInversionDescription(int value) {
        return getMapDescription(value, sInversions, "inversion");
    }

    /**
     * Retrieve a bandwidth value from the provided string.
     * @param str a string composed of a bandwidth value plus multiplier suffix
     * @return a bandwidth value or auto value if invalid parameter is provided.
     */
    public static int getBandwidth(String str) {
        int frequency = getFrequency(str);
        // The frequency parser turns "8mhz" into 8_000_000, which maps to index 0. A width that is
        // not in the table, like "9mhz", falls back to the auto index 3. Unparsable text parses to
        // 0, and 0 is itself keyed to auto.
        if (!sBandwidths.containsKey(frequency)) {
            // Set to auto by default.
            return sBandwidths.get(0);
        }

        return sBandwidths.get(frequency);
    }

    /**
     * Retrieve a bandwidth value from the provided bandwidth Hz value.
     * @param bandwidth a bandwidth Hz value
     * @return a bandwidth value or auto value if invalid parameter is provided.
     */
    public static int getBandwidthIndex(int bandwidth) {
        // Only the exact Hz values keyed in sBandwidths match. Anything else, including 0,
        // resolves to the auto index 3.
        if (!sBandwidths.containsKey(bandwidth)) {
            // Set to auto by default.
            return sBandwidths.get(0);
        }

        return sBandwidths.get(bandwidth);
    }

    /**
     * Retrieve a modulation value from the provided string.
     * @param str a string composed modulation value
     * @return a modulation value or auto value if invalid parameter is provided.
     */
    public static int getModulation(String str) {
        return getMapValue(str, sModulations);
    }

    /**
     * Retrieve a modulation value description from the provided modulation value.
     * @param value a modulation value
     * @return a string describing the modulation value. String representing
     * the integer if invalid value is provided.
     */
    public static String getModulationDescription(int value) {
        return getMapDescription(value, sModulations, "modulation");
    }

    /**
     * Retrieve the QAM annex value from the provided string.
     * @param str a string composed anex value
     * @return a anex value or annex A value if invalid parameter is provided.
     */
    public static int getQamAnnex(String str) {
        return getMapValue(str, sQamAnnexes);
    }

    /**
     * Retrieve a QAM annex value description from the provided anex value.
     * @param value a anex value
     * @return a string describing the anex value. String representing
     * the integer if invalid value is provided.
     */
    public static String getQamAnnexDescription(int value) {
        return getMapDescription(value, sQamAnnexes, "annex");
    }

    /**
     * Retrieve the guard integer value from the provided string.
     * @param str a string composed guard integer value
     * @return a guard integer value or auto value if invalid parameter is provided.
     */
    public static int getGuardInterval(String str) {
        return getMapValue(str, sGuardIntervals);
    }

    /**
     * Retrieve the guard interval value description from the provided guard interval value.
     * @param value a guard interval value
     * @return a string describing the guard value. String representing
     * the integer if invalid value is provided.
     */
    public static String getGuardIntervalDescription(int value) {
        return getMapDescription(value, sGuardIntervals, "guard-interval");
    }

    /**
     * Retrieve the FEC inner value from the provided string.
     * @param str a string composed FEC inner value
     * @return a FEC inner value or auto value if invalid parameter is provided.
     */
    public static int getFecInner(String str) {
        return getMapValue(str, sFecInners);
    }

    /**
     * Retrieve the FEC inner value description from the provided FEC inner value.
     * @param value a FEC inner value
     * @return a string describing the FEC inner value. String representing
     * the integer if invalid value is provided.
     */
    public static String getFecInnerDescription(int value) {
        return getMapDescription(value, sFecInners, "fec-inner");
    }

    /**
     * Retrieve the RollOff value from the provided string.
     * @param str a string composed RollOff value
     * @return a RollOff value or auto value if invalid parameter is provided.
     */
    public static int getRollOff(String str) {
        return getMapValue(str, sRollOffs);
    }

    /**
     * Retrieve the RollOff description from the provided RollOff value.
     * @param value a RollOff value
     * @return a string describing the guard value. String representing
     * the integer if invalid value is provided.
     */
    public static String getRollOffDescription(int value) {
        return getMapDescription(value, sRollOffs, "rolloff");
    }

    /**
     * Retrieve the Polarization from the provided string.
     * @param str a string composed Polarization
     * @return a Polarization value or auto value if invalid parameter is provided.
     */
    public static int getPolarization(String str) {
        return getMapValue(str, sPolarizations);
    }

    /**
     * Retrieve the Polarization description from the provided Polarization value.
     * @param value a Polarization value
     * @return a string describing the guard value. String representing
     * the integer if invalid value is provided.
     */
    public static String getPolarizationDescription(int value) {
        return getMapDescription(value, sPolarizations, "polarization");
    }

    /**
     * Retrieve the hierarchy value from the provided string.
     * @param str a string composed hierarchy
     * @return a hierarchy value or auto value if invalid parameter is provided.
     */
    public static int getHierarchy(String str) {
        return getMapValue(str, sHierarchies);
    }

    /**
     * Retrieve the hierarchy description from the provided hierarchy value.
     * @param value a hierarchy value
     * @return a string describing the guard value. String representing
     * the integer if invalid value is provided.
     */
    public static String getHierarchyDescription(int value) {
        return getMapDescription(value, sHierarchies, "hierarchy");
    }

    /**
     * Retrieve the transmission value from the provided string.
     * @param str a string composed transmission
     * @return a transmission value or auto value if invalid parameter is provided.
     */
    public static int getTransmission(String str) {
        return getMapValue(str, sTransmissions);
    }

    /**
     * Retrieve the transmission description from the provided transmission value.
     * @param value a transmission value
     * @return a string describing the transmission value. String representing
     * the integer if invalid value is provided.
     */
    public static String getTransmissionDescription(int value) {
        return getMapDescription(value, sTransmissions, "transmission");
    }

    /**
     * Retrieve a symbol rate value from the provided string.
     * @param str a string composed of a symbol rate value
     * @return a symbol rate value or 0 if invalid parameter is provided.
     */
    public static int getSymbolRate(String str) {
        try {
            // A null input raises NumberFormatException, which is caught with the other cases. Any
            // unparsable text yields 0.
            return Integer.parseInt(str);
        } catch (IllegalArgumentException | NullPointerException  e) {
            Log.w(TAG, "Invalid symbol rate param : " + str, e);
        }
        return 0;
    }

    /**
     * Create a default entry-name from the uri scheme and authority components.
     * @param uri the uri from which to extract scheme and authority
     */
    public static String getDefaultEntryName(Uri uri) {
        String path = null;

        // Generate path from scheme and authority.
        if ((uri.getScheme() != null) && (uri.getAuthority() != null)) {
            path = String.format("%s:%s",
                uri.getScheme(), uri.getAuthority());
        } else if (uri.getAuthority() != null){
            // A uri with an authority but no scheme uses the authority alone.
            path = String.format("%s", uri.getAuthority());
        } else {
            Log.i(TAG, String.format(
                "Installer.install: malformed uri:%s", uri));
        }

        return path;
    }

    /**
     * Create a json object describing the service to install from the
     * the uri parameters.
     * @param uri the uri from which to extract parameters.
     * @return a json description of the service or null if fails.
     */
    public static JSONObject createJsonServiceFromUriParameters(Uri uri) {
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        // Both a scheme and an authority are required. Without either one, no json is produced.
        if ((scheme == null) || (authority == null)) {
            Log.w(TAG, String.format(
                "Installer.createJsonServiceFromUriParameters: malformed uri:%s", uri));
            return null;
        }

        // Create detailed description when dealing with DigitalTv service.
        Transport transport = null;
        // Only the "dvb" and "isdb" schemes read transport parameters. Other schemes apart from
        // rtp and udp get a json holding just the uri.
        if (scheme.equals("dvb") || scheme.equals("isdb")) {
            // Check transport mandatory parameter.
            String transportType = uri.getQueryParameter("type");
            // A missing type is only logged. The service still gets a json holding just its uri.
            if (transportType == null) {
                Log.w(TAG, String.format(
                    "Installer.createJsonServiceFromUriParameters: invalid uri %s: no transport type", uri));
            } else if ((transportType.contains(DTVFS_TRANSPORT_TYPE_DVBT) ||
                transportType.contains(DTVFS_TRANSPORT_TYPE_ISDBT)) &&
                checkMandatories(uri, sTerrestrialMandatoryParams)) {

                // Transport type: 5 for dvb-t2, 6 for isdb-t, 1 for dvb-t.
                int type;
                // Exact equality is needed here because "dvb-t2" also contains "dvb-t" and so
                // enters this branch through the contains() test above. These type codes (1, 5, 6)
                // must match the terrestrial cases in addTransportParametersToJson.
                if (transportType.equals(DTVFS_TRANSPORT_TYPE_DVBT2)) {
                    type = Transport.TYPE_TERRESTRIAL_2;
                } else if (transportType.equals(DTVFS_TRANSPORT_TYPE_ISDBT)) {
                    type = Transport.TYPE_ISDBT;
                } else  {
                    type = Transport.TYPE_TERRESTRIAL;
                }

                // Create a json transport.
                transport = new Transport(type);
                transport.setFrequency(getFrequency(uri.getQueryParameter(
                    DTVFS_TRANSPORT_FREQUENCY)));
                transport.setBandwidth(getFrequency(uri.getQueryParameter(
                    DTVFS_TRANSPORT_BANDWIDTH)));
                transport.setModulation(getModulation(uri.getQueryParameter(
                    "modulation")));
                transport.setInversion(getInversion(uri.getQueryParameter(
                    DTVFS_TRANSPORT_INVERSION)));
                transport.setGuardInterval(getGuardInterval(uri.getQueryParameter(
                    "guard")));
                transport.setHierarchy(getHierarchy(uri.getQueryParameter(
                    "hierarchy")));
                transport.setTransmission(getTransmission(uri.getQueryParameter(
                    "transmission")));
            } else if ((transportType.contains(DTVFS_TRANSPORT_TYPE_DVBC)) &&
                checkMandatories(uri, sCableMandatoryParams)) {
                // Create a json transport.
                transport = new Transport(Transport.TYPE_CABLE);
                // Cable is transport type 2. Its frequency, symbol rate and modulation come from
                // the three mandatory parameters checked above.
                transport.setFrequency(getFrequency(uri.getQueryParameter(
                    DTVFS_TRANSPORT_FREQUENCY)));
                transport.setSymbolRate(getSymbolRate(uri.getQueryParameter(
                    "symbol_rate")));
                transport.setModulation(getModulation(uri.getQueryParameter(
                    "qam_mode")));

                // This check is case-sensitive and looks for a capital B. It sets annex 2, the
                // same value sQamAnnexes gives to "b". A lower-case "dvb-cb" keeps the default
                // annex.
                if (transportType.contains("dvb-cB")) {
                    transport.setAnnexType(Transport.QAM_ANNEX_B);
                }
                // The bandwidth is optional for cable. A missing parameter gives 0 Hz, which
                // is auto.
                transport.setBandwidth(getFrequency(uri.getQueryParameter(
                    DTVFS_TRANSPORT_BANDWIDTH)));
                // An explicit modulation overrides the mandatory qam_mode.
                if (uri.getQueryParameter("modulation") != null) {
                    transport.setModulation(getModulation(uri.getQueryParameter(
                        "modulation")));
                }
            } else if (transportType.contains(DTVFS_TRANSPORT_TYPE_DVBS)) {
                Log.w(TAG, "Installer.createJsonServiceFromUriParameters: satellite not yet implemented");
            }
        } else if (scheme.equals("rtp") || scheme.equals("udp")) {
            // Ip transport.
            transport = new Transport(Transport.TYPE_IP);

        }

        // Generate json transport description.
        JSONObject json = null;
        try {
            json = new JSONObject();
            // This is written first so that a uri carried by the Transport can replace it at the
            // end of addTransportParametersToJson.
            json.put(DTVFS_SERVICE_URI, uri.toString());

            if (transport != null) {
                addTransportParametersToJson(json, transport);
            }
        } catch (JSONException e) {
            Log.w(TAG, String.format(
                "Installer.createJsonServiceFromUriParameters: can't create json for %s - %s",
                uri, e.getMessage()));
        }

        return json;
    }

    /**
     * Create a json object describing the service to install from the
     * the uri and the transport parameters.
     * @param uri the uri of the installed service.
     * @param transport the description of the transport containing the service
     * @return a json description of the service or null if fails.
     */
    public static JSONObject createJsonServiceFromTransport(Uri uri, Transport transport) {
        // Generate json transport description.
        if (uri == null) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(DTVFS_SERVICE_URI, uri.toString());

            if (transport != null) {
                addTransportParametersToJson(json, transport);
            }
        } catch (JSONException e) {
            Log.w(TAG, String.format(
                "Installer.createJsonServiceFromTransport: can't create json for %s - %s",
                uri, e.getMessage()));
        }

        return json;
    }

    /**
     * Check if the mandatory parameters are present in the provided uri. 
     * @param uri the uri to parse
     * @param mandatories the array list of mandatory parameters to check
     * @return true if all mandatoties are present.
     */
    private static boolean checkMandatories(Uri uri, String[] mandatories) {
        StringBuilder sb = null;
        // Every missing name is collected before returning, so one log line lists them all, for
        // example "frequency,qam_mode".
        for (String s : mandatories) {
            if (uri.getQueryParameter(s) == null) {
                if (sb == null) {
                    sb = new StringBuilder();
                    sb.append(s);
                } else {
                    sb.append(",");
                    sb.append(s);
                }
            }
        }
        if (sb != null) {
            Log.w(TAG, "Installer : Missing mandatory parameters :" +  sb.toString());
            return false;
        }

        return true;
    }


    /**
     * Fill the provided json description with parameters present
     * in the provided transport.
     * @param json the json description to fill
     * @param transport the join section.
     */
    static void addTransportParametersToJson(JSONObject json, Transport transport) throws JSONException {
        int type = transport.getType();
        switch (type) {
            // Type 0 takes its type string from the Transport itself. No other parameters are
            // written for it.
            case Transport.TYPE_OTHER:
                json.put(DTVFS_TRANSPORT_TYPE, transport.getTypeStr());
                break;

            // Terrestrial: dvb-t, dvb-t2, isdb-t.
            case Transport.TYPE_ISDBT:
            case Transport.TYPE_TERRESTRIAL:
            case Transport.TYPE_TERRESTRIAL_2:
                if (type == Transport.TYPE_TERRESTRIAL) {
                    json.put(DTVFS_TRANSPORT_TYPE, DTVFS_TRANSPORT_TYPE_DVBT);
                } else if (type == Transport.TYPE_TERRESTRIAL_2) {
                    json.put(DTVFS_TRANSPORT_TYPE, DTVFS_TRANSPORT_TYPE_DVBT2);
                    // In PLP mode 1 only the mode is written. Mode 2 also adds the plp id. Any
                    // other mode writes neither key.
                    if (transport.getPlpMode() == Transport.PLP_MODE_AUTO) {
                        // Mode 1: no plp id.
                        json.put(DTVFS_TRANSPORT_PLP_MODE, transport.getPlpMode());
                    } else if (transport.getPlpMode() == Transport.PLP_MODE_MANUAL) {
                        // Mode 2 also carries the plp id.
                        json.put(DTVFS_TRANSPORT_PLP_MODE, transport.getPlpMode());
                        json.put(DTVFS_TRANSPORT_PLP_ID, transport.getPlpId());
                    }
                }
                if (type == Transport.TYPE_ISDBT) {
                    json.put(DTVFS_TRANSPORT_TYPE, DTVFS_TRANSPORT_TYPE_ISDBT);
                }
                // Only frequency, bandwidth and constellation come from the Transport here. The
                // remaining terrestrial keys are set to fixed values just below.
                json.put(DTVFS_TRANSPORT_FREQUENCY, transport.getFrequency());
                // The Transport's bandwidth goes through sBandwidths. A value with no matching key
                // is sent as the auto index 3.
                json.put(DTVFS_TRANSPORT_BANDWIDTH, getBandwidthIndex(transport.getBandwidth()));
                json.put(DTVFS_TRANSPORT_CONSTELLATION, transport.getModulation());

                // set default values
                json.put(DTVFS_TRANSPORT_INVERSION, Transport.INVERSION_AUTO);
                json.put(DTVFS_TRANSPORT_CODE_RATE_HP, Transport.CODE_RATE_AUTO);
                json.put(DTVFS_TRANSPORT_CODE_RATE_LP, Transport.CODE_RATE_AUTO);
                json.put(DTVFS_TRANSPORT_GUARD_INTERVAL, Transport.GUARD_INTERVAL_AUTO);
                json.put(DTVFS_PRIORITY, true);
                json.put(DTVFS_TRANSPORT_HIERARCHY_INFO, Transport.HIERARCHY_AUTO);
                json.put(DTVFS_TRANSPORT_TRANSMISSION_MODE, Transport.TRANSMISSION_AUTO);
                break;

            // Digital Cable TV
            case Transport.TYPE_CABLE:
                json.put(DTVFS_TRANSPORT_TYPE, DTVFS_TRANSPORT_TYPE_DVBC);
                json.put(DTVFS_TRANSPORT_FREQUENCY, transport.getFrequency());
                json.put(DTVFS_TRANSPORT_SYMBOL_RATE, transport.getSymbolRate());
                json.put(DTVFS_TRANSPORT_QAM_MODE, transport.getModulation());
                json.put(DTVFS_TRANSPORT_QAM_ANNEX, transport.getAnnexType());
                break;

            // Satellite: dvb-s and dvb-s2.
            case Transport.TYPE_SATELLITE:
            case Transport.TYPE_SATELLITE_2:
                // sat-mode.
                json.put(DTVFS_TRANSPORT_TYPE, DTVFS_TRANSPORT_TYPE_DVBS);
                // Type 3 is sent as sat-mode 5. Type 7 is sent as sat-mode 6 and is the only
                // satellite type that carries a roll-off.
                if (type == Transport.TYPE_SATELLITE) {
                    json.put(DTVFS_TRANSPORT_SAT_MODE, DTVFS_TRANSPORT_SAT_MODE_DVBS);
                } else {
                    json.put(DTVFS_TRANSPORT_SAT_MODE, DTVFS_TRANSPORT_SAT_MODE_DVBS2);
                    json.put(DTVFS_TRANSPORT_ROLL_OFF, transport.getRollOff());
                }
                json.put(DTVFS_TRANSPORT_SAT_NAME, transport.getSatelliteName());
                json.put(DTVFS_TRANSPORT_FREQUENCY, transport.getFrequency());
                json.put(DTVFS_TRANSPORT_SYMBOL_RATE, transport.getSymbolRate());
                json.put(DTVFS_TRANSPORT_FEC_INNER, transport.getFecInner());
                json.put(DTVFS_TRANSPORT_POLARIZATION, transport.getPolarization());
                break;

            // Internet protocol TV
            case Transport.TYPE_IP:
                json.put(DTVFS_TRANSPORT_TYPE, DTVFS_TRANSPORT_TYPE_IP);
                // The port is written only together with an address. With no address, the IP json
                // has just its type.
                if (transport.getIpAddress() != null) {
                    json.put(DTVFS_TRANSPORT_IP_ADDRESS, transport.getIpAddress());
                    json.put(DTVFS_TRANSPORT_IP_PORT, transport.getIpPort());
                }
                break;

            // An unknown transport type adds no transport keys. Only the generic uri below may be
            // set.
            default:
                break;
        }

        // Add generic portion.
        if (transport.getUri() != null) {
            json.put(DTVFS_SERVICE_URI, transport.getUri());
        }
    }

    private static int getMapValue(String str, Map<String, Integer> map) {
        // Set to auto by default.
        if (str == null) {
            // A null input and an unknown input both resolve through the "auto" key, so every map
            // passed here needs an "auto" entry. Without one, map.get returns null and unboxing it
            // to int throws.
            return map.get("auto");
        }

        // Retrieve mapping value or auto if fails.
        str = str.toLowerCase();
        if (!map.containsKey(str)) {
            return map.get("auto");
        }

        return map.get(str);
    }

    private static String getMapDescription(
            Integer value, Map<String, Integer> map, String name) {
        // Several keys can share one value; sQamAnnexes maps both "auto" and "a" to 1. The first
        // entry found wins, and HashMap order is not defined, so the description for 1 may be
        // either "auto" or "a".
        Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> pair = it.next();
            if (value.equals(pair.getValue()))
                return pair.getKey();
        }

        // This is the fallback when no key maps to the value. For example, modulation 42 gives
        // "?modulation-42?". The Locale.US format keeps the digits ASCII whatever the device
        // locale.
        return String.format(Locale.US, "?%s-%d?", name, value);
    }
}
