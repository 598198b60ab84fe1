package com.ibm.maestro.resources;

import com.ibm.maestro.util.MessageFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import zero.core.utils.VDirectory;
import zero.json.Json;

public class Model
{
	private final static String MODEL_PATH = "/app/forms/";
  private static MessageFormatter MESSAGE_FORMATTER = new MessageFormatter("com.ibm.maestro.ui.resource.messages");
  
  public static Model instance = new Model();
  
  protected Model() 
  {
    // init is public and can be overridden; an override called from here runs before any subclass
    // fields are initialized.
    init();
  }
  
  public void init()
  {
    
  }

 

  /**
   * internationalize a string - replace inline with a string from the resource's
   * internationalized strings.
   * @param model - a handle to the json model 
   * @param param - the property id
   */
  @SuppressWarnings("unchecked")
	void internationalize(Map<String, Object> model, String param) {
    // An absent key leaves the map untouched. A present value must be a String message key, and it
    // is replaced by its localized text.
    if (model.containsKey(param)) {
      String key = (String) model.get(param);
      String str = MESSAGE_FORMATTER.getMessage(key);
      model.put(param,  str);
    }
  }
  
  /**
   * load a .json file from the resources section in this context using a base filename "model"
   * @param model - the base filename; e.g., forms for forms.json
   * @return a server model populated from the json file
   */
  @SuppressWarnings("unchecked")
	public Map<String, Object> getModel(final String model)
  {
	Map<String, Object> model1 = null;
	// For example, "forms" resolves to /app/forms/forms.json in the virtual directory.
	File file = VDirectory.getVFile(MODEL_PATH + model + ".json");
    InputStream inStream = null;
    
    try
    {

      inStream = new FileInputStream(file);
      model1 = (Map<String, Object>) Json.decode(inStream);

    }
    catch (Exception ex)
    {
      // Any open or decode failure only prints a stack trace, and the method then returns null.
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        if (inStream != null)
        {
          inStream.close();
        }
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
	return model1;
  }

  /**
   * load a .json file from the resources section in this context internationalized using the context of the request
   * @param model - the base filename; e.g., forms for forms.json
   * @return a server model populated from the json file localized from the request
   */
  @SuppressWarnings("unchecked")
	public Map<String, Object> getLocalizedModel(final String model)
  {
	Map<String, Object> newModel = getModel(model);
	

    // Expects a "fields" list of maps. The label, description and invalidMessage of each field are
    // localized in place on the loaded map.
    List<Map<String, Object>> fields = newModel == null ? null : (List<Map<String, Object>>)newModel.get("fields");
    
    if (fields != null)
    for (Map<String, Object> field: fields) 
    {
    	internationalize(field, "label");
    	internationalize(field, "description");
    	internationalize(field, "invalidMessage");
    }

    return newModel;
  }
}
