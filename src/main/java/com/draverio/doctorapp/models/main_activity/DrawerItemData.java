/*
 * Declares an empty Serializable type with no fields or behaviour of its own.
 */
package com.draverio.doctorapp.models.main_activity;

import java.io.Serializable;

public class DrawerItemData implements Serializable {
}
