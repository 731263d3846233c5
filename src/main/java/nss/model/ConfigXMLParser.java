package nss.model;

import java.util.HashMap;

/**
 * Reads values from configuration XML files, addressed by file name, then section, then attribute
 * name.
 */
public interface ConfigXMLParser {
  /**  
   * Get setting value
   *
   * @param FileName   Configuration XML file name.
   * @param Section    Section name in configuration XML file.
   * @param Attribute  Attribute name in section.
   * @return  Attribute value.
   */
  public abstract String GetValue(String FileName, String Section, String Attribute);


  /**  
   * Get all key-value pairs of a section.
   *
   * @param FileName   Configuration XML file name.
   * @param Section    Section name in configuration XML file.
   * @return  Hash map of key-value pairs.
   */
  public abstract HashMap<String, String> GetSection(String FileName, String Section);
}
