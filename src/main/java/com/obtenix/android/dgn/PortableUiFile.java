/*
 * Checks path strings sent by the script and answers each one through one of two JavaScript
 * interfaces, success or failure. The caller's identifier is passed back so the script can match
 * each reply to its request. Absolute, asset, resource and URL paths each have their own test, and
 * absolute files can also be checked for a changed modification time. The view itself only hosts
 * the proxy: it replaces the inherited proxy in its constructor and forwards destruction to it.
 * Destruction releases both interfaces and zeroes their ids, so later replies are dropped.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class PortableUiFile extends PortableUiView
{
    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------
    public PortableUiFile(Context context)
    {
        super(context);
        // Takes the place of the plain proxy PortableUiView made, so the view has one proxy.
        m_portableUiViewProxy = new PortableUiFileProxy(this);
    }
    
   //----------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------
    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
    }
  
    @Override
    public View getView()
    {
        return this;
    }
    
    //----------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------
    @Override
    public void onJavaScriptViewDestroyed()
    {
        ((PortableUiFileProxy) m_portableUiViewProxy).onJavaScriptViewDestroyed();
    }

    //----------------------------------------------------------------------
    // Static Factory Methods
    //----------------------------------------------------------------------
    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiFile(context);
    }
    
    //----------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------
    
    //----------------------------------------------------------------------
    // Portable UI View Proxy
    //----------------------------------------------------------------------
    static class PortableUiFileProxy extends PortableUiViewProxy
    {
        //----------------------------------------------------------------------
        // Constructors
        //----------------------------------------------------------------------
        public PortableUiFileProxy(IPortableUiView view)
        {
            super(view);
            
            // Both ids are created once, when the proxy is built, and stay valid until
            // onJavaScriptViewDestroyed sets them back to zero.
            m_pathSetInterface = createJavaScriptStringObjectInterface("_OnPathSetSuccess");
            m_pathNotSetInterface = createJavaScriptStringObjectInterface("_OnPathSetFailure");
        }

        //----------------------------------------------------------------------
        // Setters and Getters Paths within View [READ-WRITE]
        //----------------------------------------------------------------------
        public void View_SetAbsolutePath(String absolutePath, String identifier)
        {
            // As for images: the path must be absolute and name an existing file.
            File file = new File(absolutePath);
            // A directory fails even if it exists, and so does a relative path; a path without a
            // leading slash is reported as a failure without touching the disk.
            if (file.isAbsolute() && file.isFile())
                On_Success(identifier);
            else
                On_Failure(identifier);
        }

        public void View_SetAssetPath(String assetPath, String identifier)
        {            
            // Asset paths are relative to the assets root, and the asset must open.
            boolean found = !new File(assetPath).isAbsolute();
            // An absolute path fails here before any open is tried.
            if (found)
            {
                try
                {
                    // Opening and at once closing the stream proves that the asset exists; a
                    // missing asset throws IOException and is reported as a failure.
                    getView().getContext().getAssets().open(assetPath).close();
                }
                catch (IOException e)
                {
                    found = false;
                }
            }
            if (found)
                On_Success(identifier);
            else
                On_Failure(identifier);
        }

        /**
         * The checks run left to right, so an empty or absolute path fails before the drawable
         * lookup; a lookup result of 0, which is never a valid resource id, also fails.
         */
        public void View_SetResourcePath(String resourcePath, String identifier)
        {            
            // A resource path names a drawable of the app.
            if (!resourcePath.isEmpty() && !new File(resourcePath).isAbsolute() && JavaScriptUi.getDrawableResourceId(resourcePath) != 0)
                On_Success(identifier);
            else
                On_Failure(identifier);
        }
        
        public void View_SetURL(String url, String identifier)
        {
            try
            {
                // Only the syntax and a known protocol are checked and nothing is fetched; a
                // string with no scheme throws MalformedURLException and fails.
                new URL(url);
                On_Success(identifier);
            }
            catch (MalformedURLException e)
            {
                On_Failure(identifier);
            }
        }        

        //----------------------------------------------------------------------
        // Path Change Queries [READ-ONLY]
        //----------------------------------------------------------------------
        private boolean isModified(String file, long originalDate)
        {
            // A null, empty or missing file counts as unmodified. Otherwise any difference from
            // originalDate, earlier or later, counts: a file stamped 2000 ms checked against 1000
            // is modified, and one stamped 1000 is not.
            boolean modified = false;
            
            if (file != null && !file.isEmpty())
            {
                File fileOnDisk = new File(file);
                if (fileOnDisk.exists())
                {
                    long modifiedDate = fileOnDisk.lastModified();
                    if (modifiedDate != originalDate)
                    {
                        modified = true;
                    }
                }
            }
            
            return modified;
        }
        
        public boolean View_IsModifiedAbsolutePath(String absoluteFilePath, long originalDate)
        {
            return isModified(absoluteFilePath, originalDate);            
        }
        
        public boolean View_IsModifiedAssetPath(String assetPath, long originalDate)
        {
            // Asset and resource paths are always reported as unmodified, whatever date is passed.
            return false;
        }
        
        public boolean View_IsModifiedResourcePath(String resourcePath, long originalDate)
        {
            return false;            
        }

        //----------------------------------------------------------------------
        // Notification Methods
        //----------------------------------------------------------------------
        public void On_Success(String identifier)
        {
            // Inform JavaScript.
            if (m_pathSetInterface != 0)
            {
                // Reached only while the id is nonzero; after destruction the reply is dropped
                // without a call.
                getContext().getJavaScriptBooleanObjectValue(m_pathSetInterface, identifier);
            }
        }
        
        public void On_Failure(String identifier)
        {
            // Inform JavaScript.
            if (m_pathNotSetInterface != 0)
            {
                getContext().getJavaScriptBooleanObjectValue(m_pathNotSetInterface, identifier);
            }
        }

        //----------------------------------------------------------------------
        // Javascript Notifications
        //----------------------------------------------------------------------
        public void onJavaScriptViewDestroyed()
        {
            // Each id is zeroed after release, so a second call does nothing and the notification
            // methods stop calling the script.
            if (m_pathSetInterface != 0)
            {
                destroyJavaScriptObjectInterface(m_pathSetInterface);
                m_pathSetInterface = 0;
            }
            
            if (m_pathNotSetInterface != 0)
            {
                destroyJavaScriptObjectInterface(m_pathNotSetInterface);
                m_pathNotSetInterface = 0;
            }
        }

        //----------------------------------------------------------------------
        // Attributes
        //----------------------------------------------------------------------
        private int m_pathSetInterface = 0;
        /**
         * Zero means no interface. These initializers run after super(view) and before the
         * constructor body, so the ids assigned there are the ones kept.
         */
        private int m_pathNotSetInterface = 0;        
    }
}
