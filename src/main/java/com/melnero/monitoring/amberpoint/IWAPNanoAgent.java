package com.melnero.monitoring.amberpoint;

import com.amberpoint.nanoagent.discovery.DiscoveryException;
import com.amberpoint.nanoagent.discovery.IDiscovery;
import com.amberpoint.nanoagent.java.aspects.DiscoveryHolder;
import com.amberpoint.nanoagent.messaging.configuration.AgentConfigurationBase;
import com.amberpoint.nanoagent.messaging.core.DataHolder;
import com.amberpoint.nanoagent.messaging.core.IMessageProcessor;
import com.amberpoint.nanoagent.messaging.core.LifecycleState;
import com.amberpoint.nanoagent.messaging.core.MessageProcessorState;
import com.amberpoint.nanoagent.messaging.core.MessageServiceBase;
import com.amberpoint.nanoagent.messaging.core.MessageServiceFactory;
import com.amberpoint.nanoagent.messaging.core.exception.InitializationException;
import com.amberpoint.nanoagent.messaging.messages.IMessageContent;
import com.amberpoint.nanoagent.messaging.messages.MessageContentBase;
import com.amberpoint.util.nanoagent.ServiceGenre;
import com.cydetia.common.ILogger;
import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps one message service per WSDL, or one under the "default" key, and gates discovery and
 * monitoring on status.
 */
public class IWAPNanoAgent {

	public static final String NANO_STATUS = "nanoStatus";

	/**
	 * Status values are read as integers from the nanoStatus attribute of the configuration file.
	 * Only 0, 1 and 2 have meaning here; any other number leaves both isMonitoring and
	 * isDiscovering false.
	 */
	public static final int NODISC_NOMONT = 0; // no discovery no monitoring
	public static final int DISC_NOMONT = 1; // discover only
	public static final int DISC_MONT = 2; // monitoring and discovery

	private MessageServiceBase nano = null;
	public static final String ENCODING = "UTF-8";
	private static final String SERVICE_CONFIG_PATH = "./jaxrpcNanoagent.configuration";
	
	/*
	 * Host name of the message log writer, taken from the configuration file
	 * or set explicitly; null when unknown.
	 */
	protected static String logName = null;
	
	private ILogger logger;
	
	/**
	 * Registry of agents keyed by WSDL string or "default". The getNanoAgent methods update it
	 * under the class lock.
	 */
	protected static Map map = Collections.synchronizedMap(new HashMap());

	// No discovery, no monitoring until the configuration has been read
	private int status = NODISC_NOMONT;

	protected IWAPNanoAgent(String wsdl, int NOTHING, ILogger log) {
		logger = log;
		if (wsdl != null)
			doDiscovery(wsdl, log);
	}

	/**
	 * Creates a new nanoagent and register it with amberpoint.
	 * 
	 * @param wsdl
	 *            the wsdl for the service to be registered
	 * @param log
	 *            logger
	 * @throws DiscoveryException
	 * @throws IWAmberPointDiscoveryException
	 * @throws InitializationException
	 */
	protected IWAPNanoAgent(final String wsdl, final ILogger log) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
		logger = log;

		if (wsdl != null)
			doDiscovery(wsdl, log);
	}

	protected IWAPNanoAgent(final URL wsdl, final ILogger log) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
		this(wsdl.toExternalForm(), log);
	}
	
	/**
	 * Creates a new <code>Nanoagent</code> but no discovery is performed.
	 * 
	 * @param log
	 *            ILogger Iway logger
	 * @throws InitializationException
	 * 
	 */
	protected IWAPNanoAgent(final ILogger log) throws InitializationException  {
		logger = log;
	}

	/**
	 * Pauses monitoring.
	 */
	public void stopMonitoring() {
		// Acts only from DISC_MONT and drops to discovery-only. The service is destroyed and
		// released only while still in CREATED; otherwise it is kept for startMonitoring to reuse.
		switch (status) {
		case DISC_MONT:
			status = DISC_NOMONT;
			if (nano != null && nano.getState().equals(LifecycleState.CREATED)) {
				nano.destroy();
				nano = null;
			}
			logger.debug("Monitoring stopped");
			status = DISC_NOMONT;
		}
	}

	/**
	 * Pauses monitoring on all nanoagents. This is a potentially dangerous
	 * operation and should only be done with care.
	 */
	public static void stopMonitoringAll() {
		// Applies the same DISC_MONT to DISC_NOMONT transition as stopMonitoring to every
		// registered agent.
		Iterator iterator = map.values().iterator();
		while (iterator.hasNext()) {
			IWAPNanoAgent ina = (IWAPNanoAgent) iterator.next();
			switch (ina.status) {
			case DISC_MONT:
				ina.status = DISC_NOMONT;
				if (ina.nano != null && ina.nano.getState().equals(LifecycleState.CREATED)) {
					ina.nano.destroy();
					ina.nano = null;
				}
				ina.logger.debug("Monitoring stopped");
				ina.status = DISC_NOMONT;
			} // status
		}
	}

	/**
	 * Resume monitoring a stopped nanoagent. Should be used if monitoring has
	 * been explicitly stopped on a nanoagent.
	 * @throws InitializationException 
	 */
	public void startMonitoring() throws InitializationException {
		// Reuses the current service unless it is null or destroyed. Status is forced to DISC_MONT
		// afterwards, overriding whatever getMessageService read from the file.
		switch (status) {
		case NODISC_NOMONT:
		case DISC_NOMONT:
			if (nano == null || nano.getState().equals(LifecycleState.DESTROYED) ) {
				nano = getMessageService();
			} 
			logger.debug("Monitoring started");
			status = DISC_MONT;
		}
	}

	/**
	 * Resumes monitoring on all nanoagents. This is a potentially dangerous
	 * operation and should only be done with care.
	 */
	public static void startMonitoringAll() throws InitializationException {
		Iterator iterator = map.values().iterator();
		while (iterator.hasNext()) {
			IWAPNanoAgent ina = (IWAPNanoAgent) iterator.next();
			switch (ina.status) {
			case NODISC_NOMONT:
			case DISC_NOMONT:
				if (ina.nano == null || ina.nano.getState().equals(LifecycleState.DESTROYED)) {
					ina.nano = ina.getMessageService();
				} 
				ina.logger.debug("Monitoring started");
				ina.status = DISC_MONT;
			} // status
		}
	}

	/**
	 * Is this nanoagent monitoring
	 * 
	 * @return boolean true if monitoring else false
	 */
	public boolean isMonitoring() {
		switch (status) {
		case DISC_MONT:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Is this nanoagent discovering
	 * 
	 * @return true if this nanoagent is discovering
	 */
	public boolean isDiscovering() {
		switch (status) {
		case DISC_NOMONT: // discovering  no monitoring
		case DISC_MONT: // and, or just plain discovering with monitoring
			return true;
		default:
			return false;
		}
	}

	/**
	 * Get nanoagent using the specified wsdl
	 * 
	 * @param wsdl
	 * @param log
	 * @return IWAPNanoAgent the nanoagents for the wsdl
	 * @throws DiscoveryException
	 * @throws IWAmberPointDiscoveryException
	 * @throws InitializationException
	 */
	public static synchronized IWAPNanoAgent getNanoAgent(final String wsdl, final ILogger log) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
		if (log == null) {
			throw new InitializationException("Logger can not be null");
		}
		// There is one agent per WSDL string; for an existing agent the log argument is ignored. A
		// null WSDL is a valid key and yields an agent without discovery.
		IWAPNanoAgent nano = (IWAPNanoAgent) map.get(wsdl);
		if (nano == null) {
			nano = new IWAPNanoAgent(wsdl, log);
			map.put(wsdl, nano);
		}
		return nano;
	}

	/**
	 * Returns the default nanoagent, creating it without discovery if it
	 * does not exist yet.
	 * 
	 * @throws InitializationException
	 * 
	 */
	public static synchronized IWAPNanoAgent getNanoAgent(final ILogger log) throws InitializationException {
		if (log == null) {
			throw new InitializationException("Logger can not be null");
		}
		// Shares the map with WSDL keys, so a WSDL string of "default" returns this same agent.
		String defaultNano = "default";
		IWAPNanoAgent nano = (IWAPNanoAgent) map.get(defaultNano);
		if (nano == null) {
			nano = new IWAPNanoAgent(log);
			map.put(defaultNano, nano);
		}
		return nano;
	}

	public void processRequestMessage(final APRequestMessage apRequestMessage) {

		if (status != DISC_MONT) { // just return if no Monitoring
			return;
		}

		logger.debug("service [" + apRequestMessage.getServiceName() + "] " 
				+ "operation[" + apRequestMessage.getOperation() + "]");

		IMessageProcessor processor = apRequestMessage.getProcessor();

		// Handle message
		MessageProcessorState state = processor.processRequest(apRequestMessage);
		// A DONE state is treated as failure and logged; any other state passes silently.
		if (state == MessageProcessorState.DONE) {
			logger.error("could not process request message to amber point.");
		}
	}
	
	public void processResponseMessage(final APResponseMessage apResponseMessage) {
		
		if (status != DISC_MONT) { // just return if no Monitoring
			return;
		}
		
		IMessageProcessor processor = apResponseMessage.getMessageProcessor();
		
		//Handle message
		processor.processResponse(apResponseMessage);		
	}
	
	/**
	 * Performs AmberPoint discovery on the specified wsdl.
	 * 
	 * @param wsdl
	 * @param log
	 */
	public void doDiscovery(final String wsdl, final ILogger log) {
		// Errors are logged here, not thrown, so callers never see a discovery failure as an
		// exception.
		log.debug("wsdl [" + wsdl + "]");
		try {
			// Must run before the status check, because it loads status from the configuration
			// file.
			AgentConfigurationBase config = getMessageService().getAgentConfiguration();
			switch (status) { // disable discovery
			case NODISC_NOMONT:
				return;
			// case 1 case 2 will fall through
			}
			IDiscovery discovery = config.getDiscoveryObject();
			boolean managementRequested = config.getManagementRequested();
			if (discovery == null) {
				throw new IWAmberPointDiscoveryException();
			} else {
				// A false return means registration was refused; this is reported as
				// IWAmberPointDiscoveryException and logged.
				if (DiscoveryHolder.addHolder(wsdl, null, ServiceGenre.JAXRPC, ServiceGenre.JAXRPC, 
						managementRequested, discovery.getTtl())) {
					DiscoveryHolder holder = DiscoveryHolder.getAndResetHolder(wsdl);
					DataHolder data = getDataHolder(holder, wsdl);
					discovery.discover(data);
					log.debug("registering to AmberPoint [" + wsdl + "]");
				} else {
					throw new IWAmberPointDiscoveryException("could not register [" + wsdl + "]");
				}
			}
		} catch (IWAmberPointDiscoveryException e) { 
			log.error(e);
		} catch (DiscoveryException e) {
			log.error(e);
		} catch (InitializationException e) {
			log.error(e);
		}
	}

	/**
	 * Returns the message service, creating and initialising it from the
	 * configuration file if needed; also reads the status from that file.
	 * 	
	 * @throws InitializationException
	 */
	protected MessageServiceBase getMessageService() throws InitializationException {
		// The configuration file is read only when no service is cached, so status is reloaded
		// only after the service has been released.
		if (nano != null){
			return nano;
		}
		
		File config = new File(SERVICE_CONFIG_PATH);
		if (!config.exists()) {
			// If iway.workdir is unset, the concatenation yields a path beginning with "null/".
			String iwayWorkDir = System.getProperty("iway.workdir");
			config = new File( iwayWorkDir + "/" + SERVICE_CONFIG_PATH );
		}

		// Even when the file is missing, the factory below is still called with that file's
		// absolute path.
		if (!config.exists()) { //No Disc No Mon
			logger.debug("Monitoring stopped.");
			status = NODISC_NOMONT;
		}
		else {
			try {
				XmlDocument doc = new XmlDocument(new FileInputStream(config));
				INode configuration = doc.getRootTree();
				String nano_status = configuration.getAttribute(NANO_STATUS);
				// An absent or blank attribute means DISC_MONT. An unreadable file or a
				// non-numeric value also ends in DISC_MONT; "5" is stored as 5.
				if (nano_status == null || nano_status.trim().equals("")) {
					nano_status = Integer.toString(DISC_MONT);
				}
				status = Integer.parseInt(nano_status); 
			}
			catch (FileNotFoundException e) {
				// shouldn't happen since file exists
				status = DISC_MONT;
			}
			catch (Exception e) {
				status = DISC_MONT;
			}		
		}
		
		MessageServiceFactory factory = MessageServiceFactory.getInstance();
		nano = factory.getOrCreateMessageService(config.getAbsolutePath());
		// init runs only from CREATED. If the service does not reach INITED, discovery and
		// monitoring are both turned off.
		synchronized(nano) {
			if (nano.getState() == LifecycleState.CREATED){	
				nano.init();
				if (!nano.getState().equals(LifecycleState.INITED)) {
					status = NODISC_NOMONT;
					logger.debug(nano.getState().toString());
				}
			}
		}
    	return nano;        
    }
	
	/**
	 * Properties for endpoint discovery, with empty content. managementRequested is always "true"
	 * here, independent of the configuration flag passed to addHolder.
	 */
	private static DataHolder getDataHolder(final DiscoveryHolder holder, final String wsdl) {
		Map properties = new HashMap();
		properties.put("ap:wsdlUrl", wsdl);
		properties.put("ap:entryType", "ENDPOINT_DISCOVERY");
		properties.put("ap:descriptionType", "wsdl1.1");
		properties.put("ap:wsdlContained", "false");
		properties.put("ap:serviceGenre", holder.getEpGenre().getGenreString());
		properties.put("ap:managementRequested", "true");

		byte[] b = new byte[0];
		IMessageContent content = new MessageContentBase(b, ENCODING);
		return new DataHolder(properties, content);
	}
	
	protected void finalize() throws Throwable {
		if (nano != null) {
			nano.destroy();
		}
		super.finalize();
	}
	
	/**
	 * @return true if the message service has been destroyed
	 */
	public boolean isDestroyed() {
		if (nano != null && nano.getState() == LifecycleState.DESTROYED) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * load the logname property
	 */
	public static void initLogName() {
		
		// Uses the same two-place lookup as getMessageService.
		File config = new File(SERVICE_CONFIG_PATH);
		if (!config.exists()) { // as getMessageService looks for it
			config = new File(System.getProperty("iway.workdir") + "/" + SERVICE_CONFIG_PATH);
		}
		
		if ( !config.exists() ) {
			logName = null;
			return;
		}
		
		try {
			XmlDocument doc = new XmlDocument(new FileInputStream(config));
			INode configuration = doc.getRootTree();
			// A missing node or attribute throws and leaves logName null. The value is lowercased
			// so isLogName compares case-insensitively. "localhost" is replaced by the canonical
			// local host name.
			logName = configuration
			.findNodeByName("ap:messageLogWriter")
			.getAttribute("logName").toLowerCase();
			
			if (logName.equals("localhost")) {
				logName = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
			}
		} catch(Exception e) {
			logName = null;
		}		
	}
	
	/**
	 * @param str - set the logname
	 */
	public static void setLogName(final String str) {		
		try {		
			if (str == null) {
				logName = null;
			}  else if ( str.equals("localhost") ) {
				logName = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
			} else {
				logName = str.toLowerCase();
			}
		} catch (Exception e) {
			logName = null;
		}
	}
	
	/**
	 * Check for log name match
	 * @param socketAddr - socket address
	 * @return true if the host part of the address equals the log name
	 */
	public static boolean isLogName(final String socketAddr){		
		if ( logName == null ||  socketAddr==null) {
			return false;
		}
		
		/*
		 * Host part is whatever comes before the first '/' or ':'
		 */
		int colon_idx = socketAddr.indexOf(':');
		int slash_idx = socketAddr.indexOf('/');
		String shostName;
		
		/*
		 * e.g host/127.0.0.1:49154  >> host
		 *     localhost:49154       >> localhost
		 */
		if (colon_idx > -1 && slash_idx > -1) {
			// Whichever separator comes first ends the host: "host:80/x" gives "host".
			if (slash_idx < colon_idx) {
				shostName= socketAddr.split("/")[0];
			} else {
				shostName= socketAddr.split(":")[0];
			}				
		} 
		/*
		 * e.g localhost:49154   >> localhost 
		 */
		else if ( colon_idx > -1 ) {
			shostName= socketAddr.split(":")[0];
		}
		/*
		 * e.g host/127.0.0.1  >> host
		 */
		else if(slash_idx > -1) {
			shostName=socketAddr.split("/")[0];
		}
		/*
		 * e.g localhost >> localhost
		 */
		else {
			shostName=socketAddr;
		}
		
		if ( logName.equals(shostName.toLowerCase()) ) {
			return true;
		}
		
		return false;
	}
}
