/*
 * Subclasses the support library FileProvider unchanged, giving the app its own provider class.
 */
package com.ralsania.glimmer.framework.tools;

import android.support.v4.content.FileProvider;

public class GlimmerFileProvider extends FileProvider {

}
