/*
 * Builds EN50607 outdoor unit (ODU) command frames and reads their replies through the frontend's
 * streamer command attribute. Outgoing bytes are hex-encoded, Base64-wrapped and placed in a JSON
 * object by toJson; replies are unwrapped the same way in reverse by fromJson. ODU_UB_avail and
 * ODU_UB_inuse send a one-byte command, read the reply and expand its four payload bytes into 32
 * booleans. Both return null on any send, read or decode failure.
 */
package com.zenvarel.jcas.dtvfs;

import android.util.Log;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
EN50607 commands are passed to the frontend as hex encoded data through the streamer command
attribute, and the reply is read back from the same attribute.
*/

public class EN50607 {
    // define the ODU channel change command
    private static final byte EN50607_ODU_CHANNEL_CHANGE = 0x70;
    // define the ODU channel change with PIN command
    private static final byte EN50607_ODU_CHANNEL_CHANGE_PIN = 0x71;
    // define the ODU UB Availability command
    private static final byte EN50607_ODU_UB_AVAIL = 0x7a;
    // define the ODU UB PIN command
    private static final byte EN50607_ODU_UB_PIN = 0x7b;
    // define the ODU UB In-use command
    private static final byte EN50607_ODU_UB_INUSE = 0x7c;
    // define the ODU UB User Band Frequencies command
    private static final byte EN50607_ODU_UB_FREQ = 0x7d;
    // define the ODU UB Switches and PINs command
    private static final byte EN50607_ODU_UB_SWITCHES = 0x7e;

    // define a reply from ODU
    private static final byte EN50607_ODU_REPLY = 0x74;

    /**
     * Example: the single byte 0x7a becomes the text "7a", which is then Base64-encoded and stored
     * under "data" with "command" set to "en50607".
     */
    private static JSONObject toJson(byte[] data) {
        JSONObject json = new JSONObject();
        StringBuffer hexFormat = new StringBuffer();
        for (byte hex: data)
            hexFormat.append(String.format("%02x", hex));

        try {
            // Hex digits are plain ASCII, so the default-charset getBytes gives one byte per
            // digit.
            String dataFormat = Base64.getEncoder().encodeToString(hexFormat.toString().getBytes());
            json.put("command", "en50607");
            json.put("data", dataFormat);
            return json;
        } catch (JSONException e) {
            Log.w("Dtvfs", "failed to convert data to json");
            // A null result makes Frontend.sendCommand return false, which the callers report as a
            // send failure.
            return null;
        }
    }

    /**
     * Reverses toJson. It Base64-decodes "data" to hex text, drops that text's final character,
     * then parses the rest two digits at a time.
     */
    private static byte[] fromJson(JSONObject json) {
        byte[] data = null;
        try {
            if (json.getString("data") != null) {
                String dataFormat = new String(Base64.getDecoder().decode(json.getString("data")));
                // The final character of the decoded text is always discarded. Empty decoded text
                // makes substring throw, which the catch turns into null.
                dataFormat = dataFormat.substring(0, dataFormat.length() - 1);
                // Rounds up for odd lengths: 9 hex digits give 5 bytes, with the last byte built
                // from a single digit.
                data = new byte[dataFormat.length() / 2 + dataFormat.length() % 2];
                for (int i = 0, j = 0; i < dataFormat.length(); i += 2, j++) {
                    String hexFormat = null;
                    if (i + 1 == dataFormat.length())
                        hexFormat = dataFormat.substring(i, i + 1);
                    else
                        hexFormat = dataFormat.substring(i, i + 2);
                    // Values above 0x7f wrap when cast, so "ff" is stored as -1.
                    data[j] = (byte)Integer.parseInt(hexFormat, 16);
                }
            }
            return data;
        } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.w("Dtvfs", "failed to convert json to data");
            return null;
        }
    }

    public static boolean ODU_Channel_change(Streamer streamer) {
        return false;
    }

    public static boolean ODU_Channel_change_PIN(Streamer streamer) {
        return false;
    }

    /**
     * Sends the UB availability command, then reads the reply from the same attribute. It returns
     * null if there is no frontend, the send fails, nothing can be read or decoding fails.
     */
    public static List<Boolean> ODU_UB_avail(Streamer streamer) {
        byte[] data = new byte[1];
        data[0] = EN50607_ODU_UB_AVAIL;

        Frontend frontend = streamer.getFrontend();
        if (frontend == null) {
            Log.w("Dtvfs", "ODU_UB_avail: no frontend");
            return null;
        }

        if (!streamer.getFrontend().sendCommand(toJson(data))) {
            Log.w("Dtvfs", "ODU_UB_avail: failed to send command");
            return null;
        }

        JSONObject json = frontend.checkCommand();
        if (json == null) {
            Log.w("Dtvfs", "ODU_UB_avail: failed to check command");
            return null;
        }

        data = EN50607.fromJson(json);
        if (data == null)
            return null;

        List<Boolean> state = new ArrayList<>();

        // A reply that is not exactly 5 bytes starting with the reply code gives an empty list,
        // not null.
        if (data.length == 5 && data[0] == EN50607_ODU_REPLY)
            for (int i = 4; i >= 1; i--)
                for (int j = 0; j < 8; j++) {
                    if (((data[i] >> j) & 0x1) == 1)
                        state.add(true);
                    else
                        state.add(false);
                }
        return state;
    }

    public static boolean ODU_UB_PIN(Streamer streamer) {
        return false;
    }

    /**
     * Follows the same steps as ODU_UB_avail but sends the in-use command code.
     */
    public static List<Boolean> ODU_UB_inuse(Streamer streamer) {
        byte[] data = new byte[1];
        data[0] = EN50607_ODU_UB_INUSE;

        Frontend frontend = streamer.getFrontend();
        if (frontend == null) {
            Log.w("Dtvfs", "ODU_UB_inuse: no frontend");
            return null;
        }

        if (!frontend.sendCommand(toJson(data))) {
            Log.w("Dtvfs", "ODU_UB_inuse: failed to send command");
            return null;
        }

        JSONObject json = frontend.checkCommand();
        if (json == null) {
            Log.w("Dtvfs", "ODU_UB_inuse: failed to check command");
            return null;
        }

        data = EN50607.fromJson(json);
        if (data == null)
            return null;

        List<Boolean> state = new ArrayList<>();

        // Decoded exactly like the availability reply: 32 flags, starting with the low bit of
        // data[4].
        if (data.length == 5 && data[0] == EN50607_ODU_REPLY)
            for (int i = 4; i >= 1; i--)
                for (int j = 0; j < 8; j++) {
                    if (((data[i] >> j) & 0x1) == 1)
                        state.add(true);
                    else
                        state.add(false);
                }
        return state;
    }

    public static boolean ODU_UB_freq(Streamer streamer) {
        return false;
    }

    public static boolean ODU_UB_switches(Streamer streamer) {
        return false;
    }
}
