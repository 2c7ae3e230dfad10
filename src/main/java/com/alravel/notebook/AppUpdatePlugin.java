/*
 * The AppUpdate plugin that MainActivity registers with the Capacitor bridge. The web layer reaches
 * it under the name "AppUpdate"; it offers no methods yet.
 */
package com.alravel.notebook;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {}
