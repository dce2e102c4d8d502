/*
 * Models a deprecated picture-list response: an error code, a message and an ArrayList of
 * VillagePicItems. Each item carries an id, a type, a description, an annual value and two path
 * strings.
 */
package com.zentezo.helppoor.entity;

import java.util.ArrayList;

@Deprecated
public class VillagePicInfoEntity{
    
    
    private int error;
    
    private String msg;
    
    /**
     * Starts as an empty list, so getPic returns a non-null list until setPic replaces it,
     * possibly with null.
     */
    private ArrayList<VillagePicItems> pic = new ArrayList<VillagePicItems>();

    public void setError(int error)
    {
        this.error = error;
    }

    public int getError()
    {
        return error;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public String getMsg()
    {
        return msg;
    }

    public ArrayList<VillagePicItems> getPic()
    {
        return pic;
    }

    public void setPic(ArrayList<VillagePicItems> pic)
    {
        this.pic = pic;
    }

    /**
     * Declared as an inner, non-static class, so each item needs an enclosing VillagePicInfoEntity
     * and is created with outer.new VillagePicItems(); code that builds items by reflection must
     * supply that outer instance.
     */
    public class VillagePicItems{
        
        
        private long  picId;            
        
        private int pictureType;     
        
        private String pictureDescribe;  
        
        private int annual;               
        
        private String path;
        
        private String pathZoom;

        public long getPicId()
        {
            return picId;
        }

        public void setPicId(long picId)
        {
            this.picId = picId;
        }

        public int getPictureType()
        {
            return pictureType;
        }

        public void setPictureType(int pictureType)
        {
            this.pictureType = pictureType;
        }

        public String getPictureDescribe()
        {
            return pictureDescribe;
        }

        public void setPictureDescribe(String pictureDescribe)
        {
            this.pictureDescribe = pictureDescribe;
        }

        public int getAnnual()
        {
            return annual;
        }

        public void setAnnual(int annual)
        {
            this.annual = annual;
        }

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        public String getPathZoom()
        {
            return pathZoom;
        }

        public void setPathZoom(String pathZoom)
        {
            this.pathZoom = pathZoom;
        }
        
        
        
        
    }

    
}
