/*
 * An immutable pair of a property name and its namespace, serialized by asJSON under the keys
 * "name" and "nameSpace".
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonObject;

public class PropertySpec
{

  private String m_name;
  private String m_nameSpace;

  public PropertySpec( String name, String nameSpace )
  {
    m_name = name;
    m_nameSpace = nameSpace;
  }

  public String getName()
  {
    return m_name;
  }

  public String getNamespace()
  {
    return m_nameSpace;
  }

  JsonObject asJSON( boolean includeName )
  {
    // If adding a field throws, the error is logged and the object is still returned with whatever
    // fields were added.
    JsonObject res = new JsonObject();
    try
    {
      res.add( "name", m_name );
      res.add( "nameSpace", m_nameSpace );
    }
    catch ( Exception e )
    {
      MobileDgn.logE( "ERROR: failed to initialize JSON object values." );
      e.printStackTrace();
    }
    return res;
  }
}
