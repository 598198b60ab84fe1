package com.ibm.maestro.common.services.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.apache.wink.client.ClientAuthenticationException;
import org.apache.wink.client.ClientRequest;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.handlers.ClientHandler;
import org.apache.wink.client.handlers.HandlerContext;

/**
 * Wink client handler that sets the X-IWD-Authorization header to an endorsement built from the
 * callers' credential tokens and signed with the owning process key. It then turns 401 and 403
 * responses into ClientAuthenticationException. The handler holds the subject stack captured when
 * it was built, not the one current when a request is sent.
 */
public class ClientTokenHandler implements ClientHandler {
    private static final String 
        CLASS_NAME = ClientTokenHandler.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(ClientTokenHandler.CLASS_NAME);
    /**
     * subject that will become the user on the outgoing call
     */
    private Subject user;
    
    /**
     * Global context contains key material
     */
    private GlobalContext globalContext;
    
    /**
     * Object that handles encryption for us
     */
    private RSAUtils rsaUtils;
    
    /**
     * Subject stack of calling user
     */
    private List<Subject> currentSubjects;
    
    static final long serialVersionUID = -2554944728042979738L;
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private ClientTokenHandler() {}
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ClientTokenHandler(Subject user, List<Subject> currentSubStacks, GlobalContext globalContext, RSAUtils rsaUtils)  {
    	this();
        this.user = user;
        this.currentSubjects = currentSubStacks;
		this.globalContext = globalContext;
		this.rsaUtils = rsaUtils;
    }
    
    
    /**
     * This method uses proxy authorization rather than
     * HTTP Basic Auth. It assumes that the user has already
     * been authenticated and authorized.
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ClientResponse handle(ClientRequest request, HandlerContext context)
            throws Exception {
    	
    	if (_logger.isLoggable(Level.FINEST)) {
    		_logger.logp(Level.FINEST, CLASS_NAME, "handle", "Request Headers: " + request.getHeaders());
    		_logger.logp(Level.FINEST, CLASS_NAME, "handle", "Request url: " + request.getURI());
    	}
    	
    	boolean ready = false;

		//have we already constructed the endorsement string?
		String endorsementStr = request.getHeaders().getFirst("X-IWD-Authorization");
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.logp(Level.FINEST, CLASS_NAME, "handle", "endorsementString: " + endorsementStr);
		}

		if (endorsementStr != null) {
			//check if contains signature and userdata fields - if so it is already constructed
			//and we just pass it along
			JSONObject endorsement = JSONObject.parse(endorsementStr);
			// An endorsement already carrying both userdata and signature is forwarded untouched
			// and not signed again.
			if (endorsement.containsKey("userdata") && endorsement.containsKey("signature")) {
				
				if (_logger.isLoggable(Level.FINER)) {
					// A second parse, so removing the signature only affects the copy that is
					// logged.
					JSONObject traceHeader = JSONObject.parse(endorsementStr);
					//print the header minus the signature
					traceHeader.remove("signature");
					
					_logger.logp(Level.FINER, CLASS_NAME, "handle", "runAs endorsement: " + traceHeader);
				}
				ready = true;
			}
		}

    	boolean isContinue = true;
    	//  We will handle Subject here. 
    	if (!ready && user == null) {
    		if (_logger.isLoggable(Level.FINE))
    			_logger.logp(Level.FINE, CLASS_NAME, "handle", "Subject is null.");
    		
    		//check if this is a proxy auth call - if so endorse this rest client w/ our signature
    		//and continue processing
    		String endorsementString = request.getHeaders().getFirst("X-IWD-Authorization");
    		
    		if (_logger.isLoggable(Level.FINEST)) {
    			_logger.logp(Level.FINEST, CLASS_NAME, "handle", "endorsementString: " + endorsementString);
    		}
    		
    		if (endorsementString != null) {
    			
    			//ensure that this is properly formatted as an endorsement string - if so continue
    			//else fail
    			JSONObject endorsement = JSONObject.parse(endorsementString);
    			
    			if (!endorsement.containsKey("userdata")) {
    				isContinue = false;
    			}else {
    				JSONObject userData = (JSONObject) endorsement.get("userdata");
    				
    				if (userData != null) {
    					//check if we have tokens
    					if (!userData.containsKey("tokens")) {
    						isContinue = false;
    					}
    				}else {
    					isContinue = false;
    				}
    			}
    		}else {
    			isContinue = false;
    		}
    		
    		if (_logger.isLoggable(Level.FINER)) {
    			_logger.logp(Level.FINER, CLASS_NAME, "handle", "isContinue: " + isContinue);
    		}
    	}
    	
    	// Reached with a user, or with no user but an incoming header that holds tokens.
    	if (!ready && isContinue) {
    		try {
    			//Collect the tokens for the runas endorsement
    			List<String> tokenList = new ArrayList<String>();

    			//currentSubStacks contains list, and the first object in the stack should
    			//be added first
    			List<Subject> currentSubStacks = currentSubjects;
    			if (_logger.isLoggable(Level.FINER)) {
    				_logger.logp(Level.FINER, CLASS_NAME, "handle", "currentSubStacks: " + currentSubStacks);
    			}

    			// A null stack is treated as empty.
    			if (currentSubStacks == null) {
    				currentSubStacks = new ArrayList<Subject>();
    			}

    			// Each subject must hold a MaestroCredential, otherwise next() throws and the
    			// request fails with ClientAuthenticationException. Repeated tokens keep their
    			// first position.
    			for (Subject sub : currentSubStacks) {
    				MaestroCredential mCred = sub.getPrivateCredentials(MaestroCredential.class).iterator().next();
    				Token token = mCred.getCredentialToken();
    				if (!tokenList.contains(token.toString())) {
    					tokenList.add(token.toString());
    				}
    			}

    			if (user != null) {
    				MaestroCredential mCred = user.getPrivateCredentials(MaestroCredential.class).iterator().next();
    				Token userToken = mCred.getCredentialToken();
    				String userTokenString = userToken.toString();

    				//only add the user's token if it isn't already in the list
    				if (tokenList.size() > 0) {
    					// The user's token goes first, unless it already is first.
    					if (!userTokenString.equals(tokenList.get(0))) {
    						tokenList.add(0, userTokenString);
    					}
    				}else {
    					tokenList.add(userTokenString);
    				}
    			}

    			String owningProcessToken = 
    					rsaUtils.getOwningProcessToken(globalContext);
    			// The owning process token is appended last, unless it is already last. Example:
    			// stack [A, B], user U, process P gives [U, A, B, P]. An empty list gets no
    			// process token.
    			if (!tokenList.isEmpty()){
    				if( tokenList.get( tokenList.size()-1 ).equals( owningProcessToken ) ) {
    					if (_logger.isLoggable(Level.FINE)){
    						_logger.logp(
    								Level.FINE, CLASS_NAME, "handle", 
    								"Owning process token is already in the token list, do not duplicate.");
    					}
    				}else {
    					tokenList.add( owningProcessToken );
    					if (_logger.isLoggable(Level.FINE)){
    						_logger.logp(
    								Level.FINE, CLASS_NAME, "handle", 
    								"Owning process token has been added to the token list.");
    					}
    				}
    			}

    			//get the endorsement string from the request

    			String endorsementString = request.getHeaders().getFirst("X-IWD-Authorization");
    			// An existing header is used as the base object for the new one, so its fields are
    			// passed to constructProxyAuthHeader.
    			JSONObject endorsement = endorsementString != null ? JSONObject.parse(endorsementString) : new JSONObject();

    			//Add the owning process key
    			String privateKey;
    			privateKey = rsaUtils.getOwningProcessPrivateKey(globalContext)[1];

    			String proxyAuthHeaderString = 
    					rsaUtils.constructProxyAuthHeader(endorsement, tokenList, privateKey );

    			if (_logger.isLoggable(Level.FINEST)) {
    				JSONObject traceHeader = JSONObject.parse(proxyAuthHeaderString);
    				//print the header minus the signature
    				traceHeader.remove("signature");

    				_logger.logp(Level.FINEST, CLASS_NAME, "handle", "Actual Header: " + traceHeader);
    			}

    			//set the header on the request
    			request.getHeaders().putSingle("X-IWD-Authorization", proxyAuthHeaderString);

    		}catch (Throwable t) {
    			// Any Throwable, Errors included, is recorded and rethrown as
    			// ClientAuthenticationException, so callers see one failure type.
    			FFDCFilter.processException(t, CLASS_NAME, "191", this, new Object[] { request, context });

    			if (_logger.isLoggable(Level.FINE)) {
    				_logger.logp(Level.FINE, CLASS_NAME, "handle", "Exception: " + t.getMessage());
    			}

    			if (_logger.isLoggable(Level.FINE)) {
    				_logger.logp(Level.FINE, CLASS_NAME, "handle", "Request Headers: " + request.getHeaders());
    				_logger.logp(Level.FINE, CLASS_NAME, "handle", "Request url: " + request.getURI());
    			}
    			throw new ClientAuthenticationException("Service failed to authenticate", t);
    		}
    	}

    	ClientResponse response = context.doChain(request);

    	// Only 401 and 403 become exceptions; every other status, including other errors, is
    	// returned to the caller.
    	if (response.getStatusCode() == 401 || response.getStatusCode() == 403) {
    		//authentication failed, throw an exception
    		if (_logger.isLoggable(Level.FINE)) {
    			Map<String, List<String>> traceHeaders = new HashMap<String, List<String>>(request.getHeaders());
    			String authHeader = request.getHeaders().getFirst("X-IWD-Authorization");
    			if (authHeader != null) {
    				JSONObject traceHeader = JSONObject.parse(authHeader);
    				//print the header minus the signature
    				traceHeader.remove("signature");
    				List<String> traceValue = new ArrayList<String>();
    				traceValue.add(traceHeader.toString());
    				traceHeaders.put("X-IWD-Authorization", traceValue);
    			}
    			_logger.logp(Level.FINE, CLASS_NAME, "handle", "Request Headers: " + traceHeaders);
    			_logger.logp(Level.FINE, CLASS_NAME, "handle", "Request url: " + request.getURI());
    		}
    		throw new ClientAuthenticationException("Service failed to authenticate; returned " + response.getStatusCode());
    	}

    	return response;
    }
}
