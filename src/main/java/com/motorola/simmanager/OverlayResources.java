/*
 * Maps a string or integer resource id to an overlay variant found by name, falling back to the
 * original id. The id's entry name gets suffixes and is looked up in the app package: first device
 * plus customer id, then customer id alone, then device alone. The customer id comes from a
 * CUSTOMERID field read by reflection, or Build.BRAND when that fails. For a string named title on
 * device d with customer c, the lookups are title_d_c_overlay, title_c_overlay and
 * title_d_overlay.
 */
package com.motorola.simmanager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;

public class OverlayResources {

    public static int getIntegerOverlaidResourceId(Context ctx, int id) {
        return getOverlaidResourceId(ctx,id,"integer");
    }

    public static int getStringOverlaidResourceId(Context ctx, int id) {
        return getOverlaidResourceId(ctx,id,"string");
    }

    private static int getOverlaidResourceId(Context ctx, int id, String resourceType) {
        int overlaidId;
        StringBuilder sb;

        // getResourceEntryName gives the bare name without type or package; it throws if the id is
        // not a resource.
        String resourceName = ctx.getResources().getResourceEntryName(id);

        sb = new StringBuilder();
        sb.append(resourceName).append("_").append(Build.DEVICE).append("_").append(queryCustomeridOrBrand()).append("_overlay");
        // getIdentifier returns 0 when no resource has that name and type, and each 0 moves the
        // search to the next, less specific name.
        int carrierOrProductID = ctx.getResources().getIdentifier(sb.toString(), resourceType, ctx.getPackageName());

        if (carrierOrProductID != 0) {
            Log.d("OverlayResources", "Applying carrier and product overlay for resource: " + resourceName);
            overlaidId = carrierOrProductID;
        } else {
            sb = new StringBuilder();
            sb.append(resourceName).append("_").append(queryCustomeridOrBrand()).append("_overlay");

            carrierOrProductID = ctx.getResources().getIdentifier(sb.toString(), resourceType, ctx.getPackageName());

            if (carrierOrProductID != 0) {
                Log.d("OverlayResources", "Applying carrier overlay for resource: " + resourceName);
                overlaidId = carrierOrProductID;
            } else {
                sb = new StringBuilder();
                sb.append(resourceName).append("_").append(Build.DEVICE).append("_overlay");
                carrierOrProductID = ctx.getResources().getIdentifier(sb.toString(), resourceType, ctx.getPackageName());
                if (carrierOrProductID != 0) {
                    Log.d("OverlayResources", "Applying product overlay for resource: " + resourceName);
                    overlaidId = carrierOrProductID;
                } else {
                    Log.d("OverlayResources", "no overlays, use default resource: " + resourceName);
                    // With no overlay found, the caller gets back the id it passed in.
                    overlaidId = id;
                }
            }
        }

        return overlaidId;
    }

    private static String queryCustomeridOrBrand() {
        String customerId = Build.BRAND;
        try{
            // Runs on each call, so one lookup can reflect up to twice.
            Class<?> BClass = Class.forName("com.motorola.os.Build");
            Field CID = BClass.getField("CUSTOMERID");
            // The field is static, so get takes null; any failure, including a non-String value's
            // cast, falls back to BRAND.
            customerId = (String)CID.get(null);
        }catch(Exception ex){
            Log.e("OverlayResources", "not found com.motorola.os.Build.CUSTOMERID string so return android.os.Build.BRAND!");
            customerId = Build.BRAND;
        }
        return customerId;
    }
}
