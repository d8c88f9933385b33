/*
 * Holds the settings a project gives under the "apirepo" extension when it releases an API. The
 * release task reads them through the getters and copies them into the new version's description,
 * base URL, terms, contact and license.
 */
package de.jalvovia.vs.apirepo.plugins.gradle.extensions;

import org.gradle.api.tasks.Input;

public class APIExtension {
    @Input
    public String description = "default";
    /**
     * Has no default and stays null unless the build sets it; the release task aborts while it is
     * null.
     */
    @Input
    public String baseUrl;
    @Input
    public String termsOfService = "https://registry.example";
    @Input
    public String contactName = "Author";
    @Input
    public String contactEmail = "contact@registry.example";
    @Input
    public String licenseName = "NoLicense";
    @Input
    public String licenseUrl = "https://registry.example";

    public String getDescription() {
        return this.description;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getTermsOfService() {
        return this.termsOfService;
    }

    public String getContactName() {
        return this.contactName;
    }

    public String getContactEmail() {
        return this.contactEmail;
    }

    public String getLicenseName() {
        return this.licenseName;
    }

    public String getLicenseUrl() {
        return this.licenseUrl;
    }
}
