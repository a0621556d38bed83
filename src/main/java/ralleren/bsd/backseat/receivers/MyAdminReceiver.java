package ralleren.bsd.backseat.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * @file        MyAdminReceiver.java
 * @brief       This class is the device admin receiver of the App
 */
public class MyAdminReceiver extends DeviceAdminReceiver {

    /** Do nothing, just have to use the default implementation */

 }
