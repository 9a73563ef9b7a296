/*
 * Compares dotted numeric version strings and classifies the current version as up to date, should
 * update or must update, against an optional minimum and an optional recommended version.
 */
package co.evrato.mercury.config;

import android.text.TextUtils;

import co.evrato.mercury.MLog;

public class UpdateChecker {

    public static final String TAG = "UpdateChecker";

    public enum UpdateStatus {
        UP_TO_DATE,
        MUST_UPDATE,
        SHOULD_UPDATE,
    }

    /**
     * Returns -1, 0 or 1. It skips leading components that are equal as strings, compares the
     * first differing pair as integers, and treats the longer string as greater when one runs out.
     * "1.2.10" vs "1.2.9" gives 1, and "1.2" vs "1.2.0" gives -1. A non-numeric differing
     * component throws NumberFormatException, and "01" vs "1" compares equal as integers, giving
     * 0.
     */
    public static int compareVersions(String version1, String version2) {
        String[] versionComponents1 = version1.split("\\.");
        String[] versionComponents2 = version2.split("\\.");

        int versionCompIndex = 0;
        while (versionCompIndex < versionComponents1.length
                && versionCompIndex < versionComponents2.length) {
            if (versionComponents1[versionCompIndex]
                    .equals(versionComponents2[versionCompIndex])) {
                versionCompIndex++;
            } else {
                break;
            }
        }

        if (versionCompIndex < versionComponents1.length
                && versionCompIndex < versionComponents2.length) {
            int diff =
                    Integer.valueOf(versionComponents1[versionCompIndex]).compareTo(
                            Integer.valueOf(versionComponents2[versionCompIndex]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(versionComponents1.length - versionComponents2.length);
        }
    }

    /**
     * Null or empty bounds are skipped. A current version below the minimum sets both flags, so
     * MUST_UPDATE wins; for example, current 2.0, minimum 1.5 and recommended 2.1 give
     * SHOULD_UPDATE.
     */
    public static UpdateStatus checkForUpdate(String currentVersion, String minVersion, String recommendedVersion) {
        boolean shouldUpdate = false;
        boolean mustUpdate = false;

        if (!TextUtils.isEmpty(minVersion) && (compareVersions(currentVersion, minVersion) < 0)) {
            shouldUpdate = true;
            mustUpdate = true;
        }
        if (!TextUtils.isEmpty(recommendedVersion) && (compareVersions(
                currentVersion, recommendedVersion) < 0)) {
            shouldUpdate = true;
        }
        UpdateStatus updateStatus;
        if (mustUpdate) {
            updateStatus = UpdateStatus.MUST_UPDATE;
        } else if (shouldUpdate) {
            updateStatus = UpdateStatus.SHOULD_UPDATE;
        } else {
            updateStatus = UpdateStatus.UP_TO_DATE;
        }

        MLog.d(TAG, "checkForUpdate appVersion=" + currentVersion + " minVersion=" + minVersion + " recommendedVersion=" + recommendedVersion + " updateStatus=" + updateStatus);

        return updateStatus;
    }

}
