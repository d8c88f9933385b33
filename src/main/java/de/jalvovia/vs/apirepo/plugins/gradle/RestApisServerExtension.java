/*
 * Holds the server-side 'restApi' settings read when an API is released: description, base URL,
 * terms, contact and license metadata. Every field except baseUrl starts with a default, so
 * baseUrl is the only value a build has to set.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import org.gradle.api.tasks.Input;

public class RestApisServerExtension {

    @Input
    public String description = "default";

    /**
     * No default; the release task aborts while this is null.
     */
    @Input
    public String baseUrl;

    @Input
    public String termsOfService = "https://service-registry.example";

    @Input
    public String contactName = "Author";

    @Input
    public String contactEmail = "contact@service-registry.example";

    @Input
    public String licenseName = "NoLicense";

    @Input
    public String licenseUrl = "https://service-registry.example";

    public String getDescription() {
        return description;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

}
