package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Manages camera policy constraints such as camera access, gallery
 * read and write access and writing images to the SD card.
 */
public class CameraPolicy extends ConstraintsAwarePolicy {
    /**
     * Policy name.
     */
    public static final String NAME = "CameraPolicy";
    
    /**
     * Camera access.
     */
    public static final String CAMERA_ACCESS_CONSTRAINT = "camera_access";

    /**
     * SDCARD write access.
     */
    public static final String WRITE_IMAGE_TO_SDCARD_CONSTRAINT = "write_image_to_sdcard";

    /**
     * Gallery read access.
     */
    public static final String GALLERY_READ_ACCESS_CONSTRAINT = "gallery_read_access";

    /**
     * Gallery write access.
     */
    public static final String GALLERY_WRITE_ACCESS_CONSTRAINT = "gallery_write_access";
    
    /**
     * Camera constraint definitions.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions = 
    	new ConstraintDefinitions() {
    		{
    			// All four are boolean, which checkBooleanConstraint's cast requires.
    			add(WRITE_IMAGE_TO_SDCARD_CONSTRAINT, BooleanConstraint.class);
    			add(CAMERA_ACCESS_CONSTRAINT, BooleanConstraint.class);
    			add(GALLERY_READ_ACCESS_CONSTRAINT, BooleanConstraint.class);
    			add(GALLERY_WRITE_ACCESS_CONSTRAINT, BooleanConstraint.class);
    		}
    	};
    
    /**
     * Creates a new instance of {@link CameraPolicy}.
     * 
     * @param builder The constraints builder.
     */
    public CameraPolicy(ConstraintsBuilder builder) {
    	super(builder);
    }
    
    /**
     * Returns the policy name.
     * 
     * @return The policy name.
     */
    public String getName() {
    	return NAME;
    }
    
    /**
     * Returns the policy definitions.
     * 
     * @return The policy definitions.
     */
    public ConstraintDefinitions getDefinitions() {
    	return sConstraintDefinitions;
    }

    /**
     * Asks the policy to enforce itself on the instance of the specified request
     * object.
     * 
     * @param request The request object.
     * 
     * @throws PolicyViolationException If an error occurs while enforcing the policy.
     */
    public void enforce(PolicyRequest request) throws PolicyViolationException {
    	// A null request fails with NullPointerException instead of a policy violation.
    	if (request == null) {
    		throw new NullPointerException("request cannot be null");
    	}
    	if (request instanceof CameraPolicyRequest == false) {
    		throw new IllegalArgumentException("request has to be an instance of " +
    				"CameraPolicyRequest");
    	}
    	
    	final CameraPolicyRequest req = (CameraPolicyRequest)request;
    	try{
    		// A request that is neither take nor choose passes with no check.
    		if(req.isTakePictureRequest()){
    			checkCameraAccess();
    			// Saving to the gallery takes precedence. When both save flags are set, only
    			// gallery write access is checked.
    			if(req.isSaveToGallery()) {
    				checkGalleryWriteAccess();
    			}
    			else if(req.isSaveToSDCard()){
    				checkSDCardWriteAccess();
    			}
    		}
    		else if(req.isChoosePictureRequest()){
    			// Choosing a picture checks only gallery read access, never camera access.
    			checkGalleryReadAccess();
    		}
    	}
    	catch(ConstraintViolationException e){
    		// Callers only ever see PolicyViolationException, with the constraint failure kept as
    		// its cause.
    		throw new PolicyViolationException(e);
    	}
    }

    /**
     * A missing constraint means no restriction. Passing true asks for the access the constraint
     * governs.
     */
    private void checkBooleanConstraint(String constraintObject) throws ConstraintViolationException {
    	final BooleanConstraint booleanConstraint = (BooleanConstraint)getConstraint(constraintObject);
    	if(booleanConstraint != null) {
    		booleanConstraint.apply(true);
    	}
    }
    
    /**
     * Protected so derived policies can reuse the individual checks.
     */
    protected void checkCameraAccess() throws ConstraintViolationException {
    	checkBooleanConstraint(CAMERA_ACCESS_CONSTRAINT);
    }
    
    /**
     * Checks if client policy allows access to read already captured pictures
     * @throws ConstraintViolationException
     */
    protected void checkGalleryReadAccess() throws ConstraintViolationException{
    	checkBooleanConstraint(GALLERY_READ_ACCESS_CONSTRAINT);
    }

    protected void checkGalleryWriteAccess() throws ConstraintViolationException {
    	checkBooleanConstraint(GALLERY_WRITE_ACCESS_CONSTRAINT);
    }
    
    protected void checkSDCardWriteAccess() throws ConstraintViolationException {
    	checkBooleanConstraint(WRITE_IMAGE_TO_SDCARD_CONSTRAINT);
    }
}
