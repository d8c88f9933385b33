/*
 * Holds the client-side 'restApis' settings: API ids written as 'groupId:name:versionNumber', the
 * target language (java unless set) and an optional output directory. getIds parses the id strings
 * into APIID objects anew on every call.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import de.jalvovia.vs.apirepo.plugins.clientGenerator.gradle.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.tasks.Input;

public class RestApisClientExtension {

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
     * Requires ids to be non-null. Each call returns a new list, so changing it does not change
     * the configuration.
     */
    public List<APIID> getIds() {
        List<APIID> result = new ArrayList<>();
        for (String string : ids) {
            result.add(new APIID(string));
        }
        return result;
    }

    public class APIID {
        private String name;
        private String groupId;
        private String versionNumber;

        // Expects "groupId:name:versionNumber"
        public APIID(String apiString) {
            // Needs at least three colon-separated parts, and anything after the third is ignored.
            // E.g. 'org.sample:orders:1.0' gives groupId org.sample, name orders and version 1.0.
            String[] split = apiString.split(":");
            name = split[1];
            groupId = split[0];
            versionNumber = split[2];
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
