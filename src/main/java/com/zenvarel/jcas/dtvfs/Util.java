/*
 * Converts Transport objects to and from org.json objects, using a fixed key per field and
 * switching on the transport type to choose which keys apply. transportToJSON writes only tuning
 * parameters, while transportFromJSON also reads optional signal measurements for DVB-T and
 * DVB-T2, so a round trip through both resets those measurements to 0. Both methods catch
 * JSONException, log it, and return whatever they had built by then. jsonToString gives the text
 * form with slashes unescaped.
 */
package com.zenvarel.jcas.dtvfs;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to create JSON object for transport parameters
 *
 */

public class Util {
    private static final String TAG = "dtvfs-util";

    /**
     * Always throws, so the class cannot be instantiated even through reflection; all members are
     * static.
     */
    private Util()
    {
        throw new IllegalStateException("Utility class");
    }

    /**
     * JSONObject.toString may escape each forward slash as backslash-slash; the regex matches that
     * two-character pair and restores a plain slash, e.g. a\/b becomes a/b.
     */
    static String jsonToString(JSONObject json){
        return json.toString().replaceAll("\\\\/", "/");
    }

    //deserialize
    public static Transport transportFromJSON(JSONObject jsonObject){
        // Stays null only if type is missing or not an int; after that any JSONException leaves a
        // Transport holding the fields read so far, and that partial result is returned without
        // error.
        Transport ret = null;
        try {
            ret = new Transport(jsonObject.getInt("type"));
            if (jsonObject.has("typeStr")) {
                ret.setTypeStr(jsonObject.getString("typeStr"));
            }
            switch (ret.getType()) {
                case Transport.TYPE_TERRESTRIAL_2:
                    // set plp-id if exists(for dvb-t2)
                    if (jsonObject.has("plp_id")) {
                        ret.setPlpId(jsonObject.getInt("plp_id"));
                        ret.setPlpMode(Transport.PLP_MODE_MANUAL);
                    }
                    // fall through
                case Transport.TYPE_TERRESTRIAL:
                    // Measurement keys are optional and default to 0.0; this block runs only for
                    // DVB-T and DVB-T2, so ISDB-T and cable never read them.
                    ret.setSignalStrength((float) jsonObject.optDouble("signal_strength", 0.0));
                    ret.setSignalNoiseRatio((float) jsonObject.optDouble("signal_noise_ratio", 0.0));
                    ret.setBitErrorRate((float) jsonObject.optDouble("bit_error_rate", 0.0));
                    ret.setPreBitErrorRate((float) jsonObject.optDouble("pre_bit_error_rate", 0.0));
                    ret.setPostBitErrorRate((float) jsonObject.optDouble("post_bit_error_rate", 0.0));

                    ret.setFrequency(jsonObject.getInt("frequency"));
                    ret.setBandwidth(jsonObject.getInt("bandwidth"));
                    // Must follow setBandwidth, which forces the flag to true, so that the stored
                    // flag wins. A missing bandwidthSet key throws and ends parsing with frequency
                    // and bandwidth already set.
                    ret.setBandwidthSet(jsonObject.getBoolean("bandwidthSet"));
                    break;

                case Transport.TYPE_ISDBT:
                    ret.setFrequency(jsonObject.getInt("frequency"));
                    ret.setBandwidth(jsonObject.getInt("bandwidth"));
                    ret.setBandwidthSet(jsonObject.getBoolean("bandwidthSet"));
                    break;

                case Transport.TYPE_CABLE:
                    ret.setFrequency(jsonObject.getInt("frequency"));
                    ret.setBandwidth(jsonObject.getInt("bandwidth"));
                    ret.setBandwidthSet(jsonObject.getBoolean("bandwidthSet"));
                    ret.setModulation(jsonObject.getInt("modulation"));
                    ret.setSymbolRate(jsonObject.getInt("symbolRate"));
                    // Optional, unlike the other cable keys; when absent the transport keeps annex
                    // 0, QAM_ANNEX_AUTO.
                    if (jsonObject.has("annexType")) {
                        ret.setAnnexType(jsonObject.getInt("annexType"));
                    }
                    break;
                case Transport.TYPE_SATELLITE:
                case Transport.TYPE_SATELLITE_2:
                    // Each of these keys is required; a missing one throws and leaves the later
                    // fields at their defaults, e.g. no fecInner leaves rollOff at 0 too.
                    ret.setSatelliteName(jsonObject.getString("satellite-name"));
                    ret.setFrequency(jsonObject.getInt("frequency"));
                    ret.setModulation(jsonObject.getInt("modulation"));
                    ret.setSymbolRate(jsonObject.getInt("symbolRate"));
                    ret.setPolarization(jsonObject.getInt("polarization"));
                    ret.setFecInner(jsonObject.getInt("fecInner"));
                    ret.setRollOff(jsonObject.getInt("rollOff"));
                    break;
                case Transport.TYPE_IP:
                    ret.setIpAddress(jsonObject.getString("ip_address"));
                    ret.setIpPort(jsonObject.getInt("ip_port"));
                    break;
                // Also reached for TYPE_OTHER, whose only key typeStr was read above, so it logs
                // this warning as well.
                default:
                    Log.w(TAG, "unknown type: "+ret.getType());
                    break;
            }
        } catch (JSONException e) {
            Log.w(TAG, "Cannot get the transport ", e);
            e.printStackTrace();
        }
        return ret;
    }

    //serialize
    public static JSONObject transportToJSON(Transport t) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("type", t.getType());
            switch (t.getType()) {
                case Transport.TYPE_TERRESTRIAL_2:
                    // If a PLP mode is set, add the used plp-id
                    // in the serialized data
                    if (t.getPlpMode() != Transport.PLP_MODE_UNDEFINED) {
                        ret.put("plp_id", t.getPlpId());
                    }
                    // fall through
                case Transport.TYPE_TERRESTRIAL:
                // ISDB-T shares the terrestrial keys; no measurement values are written for any
                // type.
                case Transport.TYPE_ISDBT:
                    ret.put("frequency", t.getFrequency());
                    ret.put("bandwidth", t.getBandwidth());
                    ret.put("bandwidthSet", t.isBandwidthSet());
                    break;

                case Transport.TYPE_CABLE:
                    ret.put("frequency", t.getFrequency());
                    ret.put("bandwidth", t.getBandwidth());
                    ret.put("bandwidthSet", t.isBandwidthSet());
                    ret.put("modulation", t.getModulation());
                    ret.put("symbolRate", t.getSymbolRate());
                    // Always written, though transportFromJSON treats it as optional.
                    ret.put("annexType", t.getAnnexType());
                    break;

                case Transport.TYPE_SATELLITE:
                case Transport.TYPE_SATELLITE_2:
                    ret.put("satellite-name", t.getSatelliteName());
                    ret.put("frequency", t.getFrequency());
                    ret.put("modulation", t.getModulation());
                    ret.put("symbolRate", t.getSymbolRate());
                    ret.put("polarization", t.getPolarization());
                    ret.put("fecInner", t.getFecInner());
                    ret.put("rollOff", t.getRollOff());
                    break;

                case Transport.TYPE_IP:
                    ret.put("ip_address", t.getIpAddress());
                    ret.put("ip_port", t.getIpPort());
                    break;

                case Transport.TYPE_OTHER:
                    // JSONObject.put with a null value removes the key, so an other-type transport
                    // without a type string serializes as just its type.
                    ret.put("typeStr", t.getTypeStr());
                    break;
            }
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            Log.w(TAG, "Cannot build json object", e);
            e.printStackTrace();
        }
        return ret;
    }

}
