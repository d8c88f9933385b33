/*
 * Builds Version and Usage objects by feeding small JSON strings to the project's Gson with type
 * adapters, adds them to an APIService and checks what computeStatistics derives. The first test
 * computes each version's statistics before the service's and expects usage counts and the latest
 * use time to add up across versions. The second test expects the service's version set and a
 * version's usages not to merge entries: versions with the same or missing creation time stay
 * separate, and two usages by one user count once.
 */
package de.jalvovia.vs.apirepo.model.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import de.jalvovia.vs.apirepo.plugins.gradle.util.GsonUtil;

import java.time.Instant;

import org.junit.Test;

public class StatisticsTest {
    private final Gson gson = GsonUtil.getGsonWithTypeAdapters();

    /**
     * When createdAt is null the key is left out of the JSON entirely, so Gson never sees an
     * explicit null for it.
     */
    private Version version(String versionNumber, String createdAt) {
        return gson.fromJson("{\"versionNumber\": \"" + versionNumber + "\"" + (createdAt == null ? "" : ", \"createdAt\": \"" + createdAt + "\"") + "}", Version.class);
    }

    /**
     * Same pattern as version: a null lastUsed leaves the key out of the JSON.
     */
    private Usage usage(String usedBy, String lastUsed) {
        return gson.fromJson("{\"usedBy\": \"" + usedBy + "\"" + (lastUsed == null ? "" : ", \"lastUsed\": \"" + lastUsed + "\"") + "}", Usage.class);
    }

    @Test
    public void statisticsCountUsagesAndFindTheLastUseWithTheNewestVersionFirst() {
        Version older = version("1.0.0", "2026-01-01T00:00:00Z");
        Version newer = version("2.0.0", "2026-02-01T00:00:00Z");
        older.addUsage(usage("a:shop", "2026-03-01T00:00:00Z"));
        older.addUsage(usage("a:cart", null));
        newer.addUsage(usage("a:shop", "2026-02-15T00:00:00Z"));
        APIService service = APIService.from("users", "org.example");
        service.addVersion(older);
        service.addVersion(newer);

        // Versions are computed first, then the service; the asserts below expect the service to
        // report 2 + 1 = 3 usages.
        older.computeStatistics();
        newer.computeStatistics();
        service.computeStatistics();

        // The a:cart usage has no lastUsed but still counts, so older has 2 usages and its last
        // use is the only set time, March 1.
        assertEquals(2, older.getNumberOfUsages());
        assertEquals(Instant.parse("2026-03-01T00:00:00Z"), older.getLastUsed());
        assertEquals(2, service.getNumberOfVersions());
        assertEquals(3, service.getNumberOfUsages());
        // The service's last use is the March date from the older version, even though the newer
        // version was created later.
        assertEquals(Instant.parse("2026-03-01T00:00:00Z"), service.getLastUsed());
        // Versions are ordered newest first: the February version comes before the January one.
        assertSame(newer, service.getVersions().first());

        Version unused = version("3.0.0", "2026-04-01T00:00:00Z");
        unused.computeStatistics();
        // A version with no usages is expected to report Instant.EPOCH as its last use, not null.
        assertEquals(Instant.EPOCH, unused.getLastUsed());
    }

    @Test
    public void setsKeepVersionsThatTieOnTimeAndIdAndOneUsagePerUser() {
        APIService service = APIService.from("users", "org.example");
        // Neither version has a createdAt, yet both must stay in the set, so the order has to tell
        // them apart by more than time.
        service.addVersion(version("1.0.0", null));
        service.addVersion(version("1.1.0", null));
        assertEquals(2, service.getVersions().size());

        // A service started from a Version keeps a second version created at the same instant:
        // size 2.
        APIService started = APIService.from(version("1.0.0", "2026-01-01T00:00:00Z"));
        started.addVersion(version("2.0.0", "2026-01-01T00:00:00Z"));
        assertEquals(2, started.getVersions().size());

        Version version = version("3.0.0", null);
        version.addUsage(usage("a:shop", null));
        // The same user added twice, once without a time, is expected to count as one usage.
        version.addUsage(usage("a:shop", "2026-03-01T00:00:00Z"));
        version.computeStatistics();
        assertEquals(1, version.getNumberOfUsages());
    }
}
