/*
 * Frame tool contract that adds scalability and premium flags to the generic pictures-tool
 * interface.
 */
package com.caltefen.snoxter.photoeditor.frames;

import com.caltefen.snoxter.photoeditor.renderer.IPicturesToolsCollection;

public interface IPicturesFrame extends IPicturesToolsCollection.IPicturesTool {

    public boolean isScalable();
    
    public boolean isPremium();

   
}
