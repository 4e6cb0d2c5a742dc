/*
 * Exposes one bindable, read-only operation that lists the languages LanguageReader finds in a
 * software repository, one "name,number" string per language.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.sld.businesslogic.LanguageReader;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Software repository service exposed by odata4j for client-side api
 */
@Service(value = "SoftwareRepositoryService")
public class SoftwareRepositoryService {

  private final Logger logger = LoggerFactory.getLogger(SoftwareRepositoryService.class);

  /**
   * Get language list for a software repostiory
   */
  @WebMethod(name = "GetLanguageList", parameters = "SoftwareRepository", isBindable = true, isSideEffecting = false)
  public List<String> getLanguageList(B1InstallationPackageRepository softwareRepostitory) {
    List<String> languageList = new ArrayList<String>();
    Map<String, Integer> m = LanguageReader.getLanguages(softwareRepostitory);
    for (String key : m.keySet()) {
      // Each map entry becomes one 'key,value' string, so 'en' mapped to 3 gives 'en,3'; the order
      // follows the map's key iteration.
      languageList.add(key + "," + m.get(key));
    }
    return languageList;
  }
}
