/*
 * Loads developer and logging switches from settings.ini in the app's external Documents
 * directory, where each line is written as key:value. The constructor reads the file once. Each
 * getter returns the parsed value, or the field default when the directory, file or key is absent.
 * readFile returns the raw text for editing, and writeFile replaces the whole file and then parses
 * it again. Parsing only sets keys that are present and never resets a field, so a key removed
 * through writeFile keeps its old value until a new instance is created.
 */
package it.galvezo.easysetup.util;

import android.os.Environment;

import it.galvezo.easysetup.core.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AdvancedSettingsUtil {

    private boolean hiddenMenuEnabled = false;
    private boolean bmFactoryEnabled = false;
    private boolean compatibilityModeEnabled = false;
    private boolean devxEnabled = false;
    private boolean downloadAppDevVersionEnabled = false;
    private boolean level20 = false;
    private boolean logBenchEnabled = false;
    private boolean logTtfmEnabled = false;
    private boolean logWiFiEnabled = false;
    private boolean logUploadFwEnabled = false;
    private boolean logUploadMdmEnabled = false;
    private boolean logWiFiConnectionEnabled = false;
    /**
     * Default of 5 is kept unless log_keep_alive parses as an integer.
     */
    private int logKeepAlive = 5;
    private boolean mdbNewEnabled = false;
    private boolean mdbTraceSelectable = false;
    private boolean m23Enabled = false;
    private boolean profileIgnoreHW = false;
    private int readFwTraceFrequency = 0;
    private boolean skipHardwareFeaturesDataValidation = false;
    private int downloadStartLog = 0;

    /**
     * Reads the file during construction, so the application context from App must already be
     * available.
     */
    public AdvancedSettingsUtil() {
        this.init();
    }

    public boolean isHiddenMenuEnabled() {
        return hiddenMenuEnabled;
    }

    public boolean isBmFactoryEnabled() {
        return bmFactoryEnabled;
    }

    public boolean isCompatibilityModeEnabled() {
        return compatibilityModeEnabled;
    }

    public boolean isDevxEnabled() {
        return devxEnabled;
    }

    public boolean isDownloadAppDevVersionEnabled() {
        return downloadAppDevVersionEnabled;
    }

    public boolean isLevel20Enabled() {
        return level20;
    }

    public boolean isLogBenchEnabled() {
        return logBenchEnabled;
    }

    public boolean isLogTtfmEnabled() {
        return logTtfmEnabled;
    }

    public boolean isLogWiFiEnabled() {
        return logWiFiEnabled;
    }

    public boolean isLogUploadFwEnabled() {
        return logUploadFwEnabled;
    }

    public boolean isLogUploadMdmEnabled() {
        return logUploadMdmEnabled;
    }

    public boolean isLogWiFiConnectionEnabled() {
        return logWiFiConnectionEnabled;
    }

    public boolean isMdbNewEnabled() {
        return mdbNewEnabled;
    }

    public boolean isMdbTraceSelectable() {
        return mdbTraceSelectable;
    }

    public boolean isM23Enabled() {
        return m23Enabled;
    }

    public boolean isProfileIgnoreHW() {
        return profileIgnoreHW;
    }

    public int getReadFwTraceFrequency() {
        return readFwTraceFrequency;
    }

    public boolean isSkipHardwareFeaturesDataValidation() {
        return skipHardwareFeaturesDataValidation;
    }

    public int getLogKeepAlive() {
        return logKeepAlive;
    }

    public int getDownloadStartLog() {
        return downloadStartLog;
    }

    private void init() {
        File dir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // A missing directory or file leaves every field at its default, which is the normal case
        // when no settings file exists.
        if (dir == null || !dir.exists()) {
            return;
        }

        String filePath = dir.toString() + "/settings.ini";

        File settingsFile = new File(filePath);
        if (! settingsFile.exists()) {
            return;
        }

        Map<String, String> lines = new HashMap<>();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(settingsFile));

            String line;
            while ((line = reader.readLine()) != null) {
                // A line must contain exactly one colon: "a:b:c" is skipped, and "key:" is skipped
                // too because split drops the trailing empty part.
                String[] parts = line.split(":");

                if (parts.length != 2) {
                    continue;
                }

                // Key and value are trimmed, so "devx : 1" counts; a repeated key keeps the value
                // from its last line.
                lines.put(parts[0].trim(), parts[1].trim());
            }

            reader.close();
        } catch (IOException e) {
            // A read error discards everything read so far, because fields are assigned only after
            // the whole file has been read.
            return;
        }

        // A present flag is true only for exactly "1"; any other value, such as "true" or "0",
        // sets it false, while an absent key keeps the current value.
        if (lines.containsKey("hidden_menu"))
            this.hiddenMenuEnabled =  "1".equals(lines.get("hidden_menu"));
        if (lines.containsKey("bm_factory"))
            this.bmFactoryEnabled = "1".equals(lines.get("bm_factory"));
        if (lines.containsKey("compatibility_mode"))
            this.compatibilityModeEnabled = "1".equals(lines.get("compatibility_mode"));
        if (lines.containsKey("devx"))
            this.devxEnabled = "1".equals(lines.get("devx"));
        if (lines.containsKey("dwndev"))
            this.downloadAppDevVersionEnabled = "1".equals(lines.get("dwndev"));
        if (lines.containsKey("level20"))
            this.level20 = "1".equals(lines.get("level20"));
        if (lines.containsKey("log_bench"))
            this.logBenchEnabled = "1".equals(lines.get("log_bench"));
        // The key log_connection sets the Wi-Fi connection log flag.
        if (lines.containsKey("log_connection"))
            this.logWiFiConnectionEnabled = "1".equals(lines.get("log_connection"));
        if (lines.containsKey("log_ttfm"))
            this.logTtfmEnabled = "1".equals(lines.get("log_ttfm"));
        if (lines.containsKey("log_upfw"))
            this.logUploadFwEnabled = "1".equals(lines.get("log_upfw"));
        if (lines.containsKey("log_upmdm"))
            this.logUploadMdmEnabled = "1".equals(lines.get("log_upmdm"));
        if (lines.containsKey("log_wifi"))
            this.logWiFiEnabled = "1".equals(lines.get("log_wifi"));
        if (lines.containsKey("log_keep_alive")) {
            try {
                // A value that is not a number is ignored and the previous value is kept, e.g.
                // "abc" leaves the default 5; negative numbers are accepted as written.
                this.logKeepAlive = Integer.parseInt(lines.get("log_keep_alive"));
            } catch (NumberFormatException e) {
            }
        }
        if (lines.containsKey("m23"))
            this.m23Enabled = "1".equals(lines.get("m23"));
        if (lines.containsKey("mdbnew"))
            this.mdbNewEnabled = "1".equals(lines.get("mdbnew"));
        if (lines.containsKey("mdbtrace"))
            this.mdbTraceSelectable = "1".equals(lines.get("mdbtrace"));
        if (lines.containsKey("prof_i_hw"))
            this.profileIgnoreHW = "1".equals(lines.get("prof_i_hw"));
        // fw_trace sets readFwTraceFrequency and log_end sets downloadStartLog; both default to 0
        // and follow the same rule for values that are not numbers.
        if (lines.containsKey("fw_trace")) {
            try {
                this.readFwTraceFrequency = Integer.parseInt(lines.get("fw_trace"));
            } catch (NumberFormatException e) {
            }
        }
        if (lines.containsKey("log_end")) {
            try {
                this.downloadStartLog = Integer.parseInt(lines.get("log_end"));
            } catch (NumberFormatException e) {
            }
        }
        // no_hwdata sets the flag for skipping hardware features data validation.
        if (lines.containsKey("no_hwdata"))
            this.skipHardwareFeaturesDataValidation = "1".equals(lines.get("no_hwdata"));
    }

    public String readFile() {

        // Returns an empty string when the directory or file is missing, the same result as an
        // empty file.
        String text = "";

        File dir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null || !dir.exists()) {
            return text;
        }

        String filePath = dir.toString() + "/settings.ini";

        File settingsFile = new File(filePath);
        if (! settingsFile.exists()) {
            return text;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(settingsFile));

            String line;
            int i = 0;
            // Lines are joined again with \n and no trailing newline, so CRLF endings in the file
            // come back as LF.
            while ((line = reader.readLine()) != null) {
                if (i > 0) {
                    text += "\n";
                }
                text += line;
                ++i;
            }

            reader.close();
        } catch (IOException e) {
            // A read error also returns an empty string and discards any partial text.
            return "";
        }

        return text;
    }

    public boolean writeFile(String text) {
        File dir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // The directory is not checked for existence here; if it is missing, opening the writer
        // fails and false is returned.
        if (dir == null) {
            return false;
        }
        String filePath = dir.toString() + "/settings.ini";
        File settingsFile = new File(filePath);

        try {
            // FileWriter without append truncates the file, so the given text replaces the whole
            // file.
            BufferedWriter writer = new BufferedWriter(new FileWriter(settingsFile));
            try {
                writer.write(text);
            } finally {
                // Closing in finally flushes the buffer; a failed write still closes the writer,
                // and the outer catch then returns false.
                writer.close();
            }

            // Parses again only after a successful write and close, so the getters match the file
            // just written for every key it contains.
            this.init();

            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
