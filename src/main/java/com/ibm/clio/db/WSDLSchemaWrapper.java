package com.ibm.clio.db;

import com.ibm.clio.ClioModel;
import com.ibm.clio.nrengine.EngineCallBackInterface;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.filters.WSDLFilter;
import com.ibm.clio.nrengine.filters.XSDSchemaImpl;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 *
 * Concrete class to handle web service descriptions
 * 
 */
public class WSDLSchemaWrapper extends SchemaWrapper {
  
    private ClioModel model;

    /** Holds the actual schemawrapper name - the file name without its extension */
    private String actualSchemaName;
    private Vector soapUrl;
    private AssociativeArray soapFnUrn;
    private AssociativeArray soapFnAction;
    private Node inputNode;
    
    public WSDLSchemaWrapper(String filename, SchemaManager manager) {
        super(filename, WSDL_SCHEMA, manager);

        // set the file name of the schema
        this.filename = filename;

        // Index 0 holds the literal "SOAPURL". getSoapurl returns index 1 once getSoapParameters
        // has added a real URL.
        soapUrl = new Vector(1);
        soapUrl.addElement("SOAPURL");
        soapFnUrn = new AssociativeArray();
        soapFnAction = new AssociativeArray();

        // the actualSchemaName is the file name without its 5-character extension
        File f = new File(filename);
        actualSchemaName = f.getName();
        // Drops a 5-character extension, for example "orders.wsdl" gives "orders". A file name
        // shorter than 5 characters throws.
        actualSchemaName = actualSchemaName.substring(0, actualSchemaName.length() - 5);
        
        instance = new InstanceWrapper(this);

    } 


    /** overrides the schemawrapper loadSchema method to implement WSDL variation */
    public int loadSchema(int side, EngineCallBackInterface callBack) {
        // run parent for the schema
        int status = super.loadSchema(side, callBack);
        
        // SOAP parameters are read only if the base schema load did not fail.
        if (SchemaManager.showStopper(status)) {
            return status;
        }
        
       WSDLFilter wsdlFilter = new WSDLFilter(manager.getModel().getEngine(), (XSDSchemaImpl) xsdSchema);
       /* Retrieve and set all soap parameters from the wsdl */
       try {
           // On failure the error is only printed. inputNode keeps its previous value, and the
           // load status is still returned.
           inputNode = wsdlFilter.getSoapParameters(filename,soapFnUrn,soapFnAction,soapUrl);
       } catch (EngineException cee) {
           System.err.println(cee);
       }
      
       new String(((String) this.theSchema.keyAt(0)));

        return status;
    }



    public String toString() {
      return "WSDL: "+actualSchemaName;
    }

    /**
     * Returns the stripped name instead of the full path, so getStateDump writes the short name
     * followed by the file name.
     */
    public String getSchemaName() {
          return actualSchemaName;
    }    

    public String getActualSchemaName() {
      return actualSchemaName;
    }    

    protected void setActualSchemaName(String actualName) {
        actualSchemaName = new String(actualName);
     }    
    

  
    /** see SchemaWrapper */
    public String getStateDump() {
        StringBuffer buf = new StringBuffer();
        
        buf.append("WSDL\t");
        
        // add the source schema name (wsdl file name) and the sourcefilename
        buf.append(getSchemaName() + "\t" + filename);
        
        return buf.toString();
    }

    public String getSoapurl()
    {
        if (soapUrl.size() > 1) {
            return (String) soapUrl.elementAt(1);    
        }
        else {
        	return (String) soapUrl.elementAt(0);
        }
    }
    
    /**
     * Filled only after loadSchema has read the SOAP parameters, keyed by function name.
     */
    public String getSoapurn(String soapfn)
    {
        return (String) soapFnUrn.getElement(soapfn);
    }
    
    public String getSoapaction(String soapfn)
    {
        return (String) soapFnAction.getElement(soapfn);
    }

    public Node getInputNode()
    {
        return inputNode;
    }
} // End of class
