/*
 * Tells the camera policy which camera action is asked for and where the picture would be saved.
 */
package com.quadaza.mowbly.policy;

public interface CameraPolicyRequest extends PolicyRequest {
	public boolean isTakePictureRequest();
	public boolean isChoosePictureRequest();
	public boolean isSaveToGallery();
	public boolean isSaveToSDCard();
}
