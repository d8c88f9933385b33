/*
 * Holds the client-side "apirepo" settings: the published APIs to use, the target language (java
 * unless set) and an optional output directory. Tasks check the raw ids field for null, then call
 * getIds, which parses each "groupId:name:versionNumber" string into an APIID.
 */
package de.jalvovia.vs.apirepo.plugins.gradle.extensions;

import de.jalvovia.vs.apirepo.plugins.clientGenerator.gradle.Language;
import de.jalvovia.vs.apirepo.plugins.gradle.TaskLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.tasks.Input;

public class ClientExtension {
    @Input
    public List<String> ids;
    @Input
    public Language language = Language.java;
    @Input
    public File output = null;

    public Language getLanguage() {
        return language;
    }

    public File getOutput() {
        return output;
    }

    /**
     * Builds a new list and parses every string again on each call, so a malformed id throws at
     * every call; a null ids list makes the loop throw NullPointerException.
     */
    public List<APIID> getIds() {
        List<APIID> result = new ArrayList<>();
        for (String string : this.ids) result.add(new APIID(string));
        return result;
    }

    public class APIID {
        private String name;
        private String groupId;
        private String versionNumber;

        // Expects ids in the form "groupId:name:versionNumber"
        public APIID(String apiString) {
            // A string with fewer than three parts, such as "g:n", makes split[2] throw
            // ArrayIndexOutOfBoundsException, which is reported as a malformed id; parts after the
            // third are ignored.
            try {
                String[] split = apiString.split(":");
                this.name = split[1];
                this.groupId = split[0];
                this.versionNumber = split[2];
            } catch (IndexOutOfBoundsException e) {
                throw TaskLogger.ex("\u2757", "Malformated id found!", e);
            }
        }

        public String getName() {
            return name;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getVersionNumber() {
            return versionNumber;
        }

        @Override
        public String toString() {
            return groupId + ":" + name + ":" + versionNumber;
        }
    }
}
