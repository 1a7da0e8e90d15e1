package club.telteria.app;

import com.getcapacitor.Plugin;

/** The app's own native plugin, registered by MainActivity before the bridge is made. */
public class ShfNativePlugin extends Plugin {}
