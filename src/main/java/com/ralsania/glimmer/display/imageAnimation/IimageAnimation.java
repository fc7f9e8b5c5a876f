/*
 * Declares an empty interface; implementers gain no methods from it.
 */
package com.ralsania.glimmer.display.imageAnimation;

public interface IimageAnimation 
{	
}
