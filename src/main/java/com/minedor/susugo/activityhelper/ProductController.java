/*
 * Lazily created product controller that adds no behaviour of its own beyond BaseController; its
 * getInstance is an instance method.
 */
package com.minedor.susugo.activityhelper;

public class ProductController extends BaseController{

    private static ProductController mInstance = null;
    public BaseController getInstance(){
    	if(mInstance == null){
    		mInstance = new ProductController();
    	}
    	return mInstance;
    }
	
    private ProductController(){
    	
    }
    
    
    
     
}
