package com.ibm.maestro.common.services.internal;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.http.internal.GettableHttpClientConfig;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.websphere.httpcomponents.HttpClientService;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.wink.client.ClientConfig;
import org.osgi.service.component.ComponentContext;

/**
 * Implementation class. This is instantiated internally via declarative
 * services and not meant to be instantiated from client code. Client code
 * should retrieve an object implementing the interface from the 
 * ServiceRegistry.
 * 
 */
public class CommonServiceImpl implements CommonService {

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public CommonServiceImpl() {
    	super();
    }

    private static final String 
        CLASS_NAME = CommonServiceImpl.class.getCanonicalName();
    private static final Logger _logger = Logger.getLogger(CommonServiceImpl.CLASS_NAME);

    private HttpClientService httpClientService;
    
    private AlpineLocation locationService;
    
    private GlobalContext globalContext;
    
    /**
     * One RSAUtils shared by every ClientTokenHandler this service creates.
     */
    private RSAUtils rsaUtils = new RSAUtils();
       
    /** Singleton instance, set on activation **/
    private static CommonServiceImpl _instance;
    
    /**
     * The locale for the server (OSGI app) - obtained from Locale.getDefault().
     *
     **/
    private Locale serverLocale = Locale.getDefault();
    
    static final long serialVersionUID = 3396470878489747706L;
    
    /**
     * Null until activate runs; deactivate doesn't clear it, so it keeps returning the last
     * activated instance.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static CommonServiceImpl instance() {
    	return _instance;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void activate(ComponentContext context) {
    	_instance = this;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void deactivate(ComponentContext context) {

    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setHttpClientService(HttpClientService hSvc) {
        // Save off instance of the HTTPClientService
        httpClientService = hSvc;
    }
    
    /**
     * Remove the reference to the HTTPClientService
     *
     * @param hSvc the HTTPClientService
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetHttpClientService(HttpClientService hSvc) {
        // Cleared unconditionally, unlike the other unset methods; until a new service is set,
        // getRestClient fails with NullPointerException at createClient.
        httpClientService = null;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @Override
	public RestClientx getRestClient() {
    	// Throws IllegalArgumentException when RestClientx has no default subject.
    	ClientConfig cliConf = getClientConfig(httpClientService, getRequiredDefaultSubject());
    	return new RestClientx(cliConf);
    }
    
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public RestClientx getRestClient(Subject user) {

		// A null user is accepted; the handler then only signs requests that already carry an
		// endorsement with tokens.
		ClientConfig cliConf = getClientConfig(httpClientService, user);
    	return new RestClientx(cliConf);
	}
	

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setAlpineLocation(AlpineLocation al){
    	locationService = al;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void unsetAlpineLocation(AlpineLocation al){
    	// Only cleared when the departing reference is the one held, so a replacement bound before
    	// the old one is unbound survives.
    	if (locationService == al)
    		locationService = null;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setGlobalContext(GlobalContext gc) {
    	globalContext = gc;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetGlobalContext(GlobalContext gc) {
    	// Same identity check as unsetAlpineLocation.
    	if( globalContext == gc ) 
    		globalContext = null;
    }
    
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AlpineLocation getAlpineLocation(){
    	return locationService;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public GlobalContext getGlobalContext() {
    	return globalContext;
    }
   
    /**
     * Obtain the RestClientx's default Subject, as determined
     * by its static method, RestClientx.getDefaultSubject.
     * Throw an IllegalArgumentException if
     * no default Subject is defined. 
     * 
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private Subject getRequiredDefaultSubject() {
    	Subject user = RestClientx.getDefaultSubject();
    	if (user == null) {
    		throw new IllegalArgumentException("No default Subject defined.");
    	}    	
    	return user;
    }
    

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private ClientConfig getClientConfig(HttpClientService httpClientService, Subject user) {
        // creates a client that uses the default implementation
        HttpClient client = httpClientService.createClient();
               
        //Turn off "Expect: 100-continue" so the request is sent without
        //waiting for an interim 100 Continue response
        HttpProtocolParams.setUseExpectContinue(client.getParams(),  false);
        
        // Each call creates a fresh HttpClient from the service, so clients aren't shared between
        // RestClientx instances.
        GettableHttpClientConfig config = 
                    new GettableHttpClientConfig(client);
    
    	// The caller's subject stack is read now, on this thread, and fixed into the handler for
    	// every later request.
    	List<Subject> currentSubStack = SecurityContextHelper.getAllSubjects();
        ClientTokenHandler cth = new ClientTokenHandler(user, currentSubStack, globalContext, rsaUtils);
    
        config.handlers(cth);
        
    	return config;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public String getMessageForRequestLocale(String resourceBundle, ClassLoader classloader, String messageID, Object... args) {
    	//  Draw list of suitable locales from the Accept-Language request header
    	//  and use it to choose the best fit among provided resource bundles.
        String acceptableLanguage = (String) this.globalContext.get("/request/http/headers/in/Accept-Language");
        ResourceBundle rb=null;
        // Needs globalContext to be set. With no Accept-Language header the list holds just the
        // JVM's current default locale.
        List<Map<String,String>> locales = getLocales(acceptableLanguage);
        rb = getResourceBundleBestMatch(locales, resourceBundle, classloader);
        //if we still don't have a message file.. use the logger's resource bundle
        if (rb == null)  {
            rb = _logger.getResourceBundle();
        }
        if (rb == null) {
            return messageID;
        }
        String msg;
        try {
            msg = rb.getString(messageID);
            // A varargs call with no arguments passes an empty array, not null, so the text always
            // goes through MessageFormat; single quotes in messages must be doubled to show.
            if (args != null) {
                msg = MessageFormat.format(msg, args);
            }
        }
        catch(MissingResourceException mre) {
            // A missing key falls back to returning the message id itself.
            FFDCFilter.processException(mre, CLASS_NAME, "147", this, new Object[] {resourceBundle, classloader, messageID, args} );
            //just print the message id in event of error
            msg = messageID;
        }
        catch(IllegalArgumentException iae) {
            // MessageFormat throws IllegalArgumentException for a malformed pattern; the id is
            // returned in that case too.
            FFDCFilter.processException(iae, CLASS_NAME, "149", this, new Object[] {resourceBundle, classloader, messageID, args} );
            msg = messageID;
        }

        return msg;
	}
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private Map<String,String> getDefaultLocale() {
        //if there were no locales set, we should use the systems one
        Map<String,String> defaultLocale = new HashMap<String,String>(1);

        // Read on every call, unlike serverLocale, which is fixed when the instance is built.
        Locale locale = Locale.getDefault();
        defaultLocale.put("language", locale.getLanguage());
        defaultLocale.put("country", locale.getCountry());
        return defaultLocale;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private List<Map<String,String>> getLocales(String acceptLangHeader) {
        
        List<Map<String,String>> locales = new ArrayList<Map<String,String>>();

        if (acceptLangHeader == null) {
            locales.add(getDefaultLocale());
            return locales;
        }

        //need to prioritize from greatest to least, because header
        //may have more than one language
        List<Double> qValues = new ArrayList<Double>();
        Double qValue;
        
        // Example: "fr-CA;q=0.8, en;q=0.9, de" yields de (1.0), en (0.9), fr-CA (0.8).
        StringTokenizer st = new StringTokenizer( acceptLangHeader , ",");

        while(st.hasMoreTokens()) {
            //returned string has the following format
            // xx-yy;q=1
            // zz;q=0.5
            String language = st.nextToken();
            String country = null;
            // Starts at 0 so an entry with parameters but no valid q= value is dropped below.
            qValue = 0.0;
            
            int semiLocation = language.indexOf(';');
            if (semiLocation != -1) {
                String qString = language.substring(semiLocation+1).trim();
                // Only a parameter directly after the first semicolon is read as q; an unparseable
                // number keeps q at 0 and the entry is dropped.
                if (qString.startsWith("q=") ) {
                    try {
                        qValue = new Double(qString.substring(2)); 
                        
                    }catch (NumberFormatException nfe) {
                        FFDCFilter.processException(nfe, CLASS_NAME, "181", this, new Object[] {acceptLangHeader} );
                    }
                language = language.substring(0, semiLocation);   
                }
            }else {    
                //if the quality value is not specified then it defaults to 1.0
                qValue = 1.0;
            }

            //if the value is 0, then it is not an acceptable language
            if (qValue <= 0.0) continue;

            //strip any whitespace
            language = language.trim();
            
            // Everything after the first dash is the country, so "zh-Hant-TW" gives country
            // "Hant-TW"; no dash leaves country null.
            int dashLocation = language.indexOf('-');
            //if there is a - then the string will be zz-xx where
            //zz is lang while xx is country
            //otherwise string will be zz
            //if zz is for english, then we could have en-US or en-UK or just based on en
            if (dashLocation != -1) {
                country = language.substring(dashLocation+1);
                language = language.substring(0, dashLocation);
            }

            Map<String,String> locale = new HashMap<String,String>();
            locale.put("language", language);
            locale.put("country", country);

            boolean isAdded = false;
            // Inserts before the first strictly lower q, so entries with equal q keep their header
            // order.
            for (int i=0; i<qValues.size(); i++) {
                if (qValue > qValues.get(i)) {
                    qValues.add(i, qValue);
                    locales.add(i, locale);
                    isAdded = true;
                    break;
                }
            }
            
            if (!isAdded) {
                qValues.add(qValue);
                locales.add(locale);
            }
        }
        
        
        //if there were no locales set, we should use the systems one
        if (locales.size() == 0) {
            // Also reached when every entry had a q of 0 or had none that could be parsed.
            locales.add(getDefaultLocale());
        }

        return locales;

    }
    
    /**
     * Returns the best ResourceBundle for resourceName given a List<Map<language,xx country, yy>> of locales.
     *   For each locale in the list
     *       build resourceBundle 
     *         if resourceBundleLocale == locale
     *           exact match, return it
     *         else if resourceBundleLocale.lang == locale.lang
     *           language match, return it
     *         else if the default bundle was loaded
     *           if the server locale == locale, return it
     *           else if the server language == locale.lang, keep the first one as fallbackBundle
     *   if fallback found
     *      return fallbackBundle
     *   else 
     *      return null
     * @param locales
     * @param resourceName
     * @param classloader
     * @return
     */
    @FFDCIgnore({MissingResourceException.class})
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private ResourceBundle getResourceBundleBestMatch(List<Map<String,String>> locales, String resourceName, ClassLoader classloader) {
        // Locales are tried in list order, highest q first; the first exact or language match wins
        // outright.
        ResourceBundle fallbackBundle = null;
        ResourceBundle tmpBundle = null;
        Locale clientAcceptedLocale = null;
        for (int i=0; i< locales.size(); i++) {            
        	//Reset tmpBundle and clientAcceptedLocale w/ null at the start of each loop
        	tmpBundle = null;
        	clientAcceptedLocale = null;
            Map<String,String> locale = locales.get(i);
            // An entry without a language is skipped entirely.
            if (locale.get("language") != null &&  locale.get("country") != null)  {
                clientAcceptedLocale = new Locale(locale.get("language"), locale.get("country"));
            }
            else if (locale.get("language") != null) {
                clientAcceptedLocale = new Locale(locale.get("language"));
            }
            //If Locale was null we don't know what to do
            //otherwise we will get situation where tmpBundle == default bundle of each
            //locale and it will be set.
            if (clientAcceptedLocale != null) {
                // getBundle throws MissingResourceException if no bundle of that name exists at
                // all, and it isn't caught here. Its fallback also tries the JVM default locale
                // before the base bundle, so the bundle returned can be for an unrelated language.
                tmpBundle = (classloader==null) ? ResourceBundle.getBundle(resourceName,clientAcceptedLocale)
                		                        : ResourceBundle.getBundle(resourceName,clientAcceptedLocale,classloader);

                // A bundle reached only through that default-locale fallback matches none of these
                // tests and is skipped; the base bundle has an empty locale string.
                if (tmpBundle.getLocale().equals(clientAcceptedLocale)) {
                    //Exact match!
                    return tmpBundle;
                } else if (tmpBundle.getLocale().getLanguage().equals(clientAcceptedLocale.getLanguage())){
                    //Language matches, country doesn't - accept it
                    return tmpBundle;
                }  else if ("".equals(tmpBundle.getLocale().toString())) {
                    //According to RB documentation, we are getting the default message.properties bundle
                    if (serverLocale.equals(clientAcceptedLocale)) {
                        //Well we dont have a resource bundle for the server's default locale - so use
                    	//the things in messages.properties.
                        return tmpBundle;
                    }  
                    else if (serverLocale.getLanguage().equals(clientAcceptedLocale.getLanguage()) && fallbackBundle == null) {
                        //Nice partial match again. If we didn't find a full match, we'll fallback to this
                        fallbackBundle = tmpBundle;
                    }
                }
            }
        }
        // Only the first base-bundle language match is kept; null sends the caller to the logger's
        // bundle.
        if (fallbackBundle !=null) {
            return fallbackBundle;
        }
        //don't have a bundle, return null.
        return null;
    }
}
