/*
 * Runs MainActivity with READ_CONTACTS granted and then denied, reading the requested permission
 * and the layout from Robolectric shadows. It calls onRequestPermissionsResult directly with
 * request code 1.
 */
package ru.lanlevo.credibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity asks for READ_CONTACTS (again after a refusal); granted it goes on to init(), refused it finishes. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};

    @Test
    public void grantedShowsLoginAndRefusedFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACTS);
        MainActivity granted = Robolectric.setupActivity(MainActivity.class);
        // The registration button exists only once the login layout is set.
        assertNotNull(granted.findViewById(R.id.reg_button));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CONTACTS);
        // When the permission is denied at start, it is requested and no layout is set yet.
        MainActivity asking = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shadowOf(asking).getLastRequestedPermission().requestedPermissions[0].equals(CONTACTS[0]));
        assertNull(asking.findViewById(R.id.reg_button));

        // A grant arriving through result code 1 sets the layout just as a grant at start does.
        asking.onRequestPermissionsResult(1, CONTACTS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(asking.findViewById(R.id.reg_button));
        assertFalse(asking.isFinishing());

        // The package manager still denies the permission, so this activity asks as well; a
        // refusal then finishes it.
        MainActivity refused = Robolectric.setupActivity(MainActivity.class);
        refused.onRequestPermissionsResult(1, CONTACTS, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // refused once before: asked again
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS[0], true);
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shadowOf(again).getLastRequestedPermission().requestedPermissions[0].equals(CONTACTS[0]));
    }
}
