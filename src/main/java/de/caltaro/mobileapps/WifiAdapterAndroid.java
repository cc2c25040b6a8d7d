/*
 * Wraps Android's WifiManager and ConnectivityManager for native code, covering client wifi on and
 * off, scanning, saving and joining networks, and a hotspot mode that is reached only through
 * reflection. The constructor looks up the hotspot and tethering methods by name, creates a
 * multicast lock and registers four broadcast receivers. Each receiver forwards its event to a
 * static native callback. Hotspot and client wifi are kept apart: enableWifi stops a running
 * hotspot first, and setWifiApEnabled with enabled true switches client wifi off before starting.
 * The static factory methods build the WifiConfiguration objects that connectToAnyUnknownWifi and
 * addConfiguration pick by securityMode and pass to addNetwork.
 */
package de.caltaro.mobileapps;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class WifiAdapterAndroid
{
	WifiManager m_wifiManager; // The actual wifi manager.
	WifiManager.MulticastLock m_wifiLock; // The lock will be held in order to find devices using the multicast.
	Context m_adapterContext; // The context that myadapter gets.
	/**
	 * Target object for the reflective tethering calls made in isApSupported; it is not used
	 * anywhere else.
	 */
	ConnectivityManager connectivityMgr;

	public WifiAdapterAndroid(Context _context)
	{
		// Set the context.
		m_adapterContext = _context;
		
		connectivityMgr = (ConnectivityManager) m_adapterContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any method not found by name leaves its field null. Invoking through a null Method then
		// throws inside the wrappers' try blocks, so isWifiApEnabled returns false and
		// getWifiApConfiguration returns null. If a name is overloaded, the last match in
		// iteration order is kept.
		for (Method waf : WifiManager.class.getDeclaredMethods()) 
		{
			String mname = waf.getName();
			if (mname.equals("isWifiApEnabled")) 
			{
				isWifiApEnabled = waf;
			}
			else if ( mname.equals("setWifiApEnabled") ) 
			{
				setWifiApEnabled = waf;
			}
			else if ( mname.equals("getWifiApConfiguration") )
			{
				getWifiApConfiguration = waf;
			}
		}
		// These three lookups feed only isApSupported; which of them exist decides how that method
		// checks support.
		for (Method waf : ConnectivityManager.class.getDeclaredMethods()) 
		{
			String mname = waf.getName();
			if (mname.equals("isTetheringSupported")) 
			{
				isTetheringSupported = waf;
			}
			else if (mname.equals("enforceTetherChangePermission"))  
			{
				enforceTetherChangePermission = waf;
			}
			else if (mname.equals("enforceChangePermission"))  
			{
				enforceChangePermission = waf;
			}
		}		
		// Get the wifi manager.
		m_wifiManager = (WifiManager) m_adapterContext.getSystemService(Context.WIFI_SERVICE);
		//In order to find devices we need the multicast lock. If we will not get the lock then the multicast packets are filtered
		//--> We will not get the device discovery notifications!
		m_wifiLock = m_wifiManager.createMulticastLock("wifilock");
	
		//Indicate that we are not interested in multiple locks and handles only one
		m_wifiLock.setReferenceCounted(false);
		//register broadcast receivers for the wifi events
		this.m_adapterContext.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// The receiver fields are initialised at their declarations further down. Java runs those
		// initialisers before this constructor body, so none of the receivers is null here.
		this.m_adapterContext.registerReceiver(networkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		this.m_adapterContext.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// hidden platform action, therefore given as string
		this.m_adapterContext.registerReceiver(wifiApStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
	}
	
	/**
	 * Returns true when client wifi is already on; otherwise returns what setWifiEnabled reports.
	 * The result of stopping the hotspot is not checked.
	 */
	public boolean enableWifi()
	{
		if ( isWifiApEnabled() )
		{
			WifiConfiguration configuration = new WifiConfiguration();
			setWifiApEnabled(configuration, false);
		}
		boolean bState = true;
		if(!m_wifiManager.isWifiEnabled())
		{
			bState = m_wifiManager.setWifiEnabled(true);
			Log.d("WifiAdapter", "Enable wifi");
		}
		return bState;
	}
	
	/**
	 * Mirror of enableWifi: returns true if wifi is already off, otherwise setWifiEnabled's
	 * answer.
	 */
	public boolean disableWifi()
	{
		boolean bState = true;
		if(m_wifiManager.isWifiEnabled())
		{
			bState = m_wifiManager.setWifiEnabled(false);
			Log.d("WifiAdapter", "Disable wifi");
		}
		return bState;
	}
	
	public boolean isWifiEnabled()
	{
		return m_wifiManager.isWifiEnabled();
	}
	
	/**
	 * Copies the platform list into an array for native callers and rescales each signal reading
	 * from dBm to a bucket from 0 to 99.
	 */
	public ScanResult[] getScanResults()
	{
		List<ScanResult> scanResults = m_wifiManager.getScanResults();
		ScanResult[] arrayScanResults = new ScanResult[scanResults.size()];
		
		for (int i = 0; i < scanResults.size(); i++) 
		{
			arrayScanResults[i] = scanResults.get(i);
			// The level is overwritten on the ScanResult objects themselves, so after this call
			// level no longer holds dBm. With 100 levels, calculateSignalLevel returns 0 for the
			// weakest and 99 for the strongest readings.
			arrayScanResults[i].level = m_wifiManager.calculateSignalLevel(arrayScanResults[i].level, 100);
        }
		
		return arrayScanResults;
	}
	
	/**
	 * These native methods are implemented outside Java. The receivers call them on the thread
	 * that delivers broadcasts, which is the main thread because no handler was given at
	 * registration.
	 */
	public static native void onScanResultsAvailableAction();
	 
	public static native void onNetworkStateChangedAction(String sSSID, String sDetailedState);
	
	public static native void onWifiStateChangedAction(int WifiState);
	
	public static native void onWifiApStateChangedAction(int WifiState);
	

	private Method isWifiApEnabled;
	/**
	 * Support starts as true only if both hotspot methods were found by reflection. Only the first
	 * available of the three tethering methods is used. The two enforce methods return nothing and
	 * signal a missing permission by throwing, which the catch turns into false. Only
	 * isTetheringSupported ANDs its own answer into the result. If none of the three exists, the
	 * result rests on the reflective lookup alone. Example: both hotspot methods found,
	 * enforceChangePermission throws a SecurityException, and the result is false.
	 */
	public boolean isApSupported()
	{
		boolean bSupported = false;
		if ( isWifiApEnabled != null && setWifiApEnabled != null )
		{	
			bSupported = true;
		}
		try 
		{
			if (enforceChangePermission != null) {
				enforceChangePermission.invoke(connectivityMgr, m_adapterContext);
			} else if (enforceTetherChangePermission != null) {
				enforceTetherChangePermission.invoke(connectivityMgr, m_adapterContext);
			} else if (isTetheringSupported != null) {
				bSupported = bSupported & ((Boolean)isTetheringSupported.invoke(connectivityMgr)).booleanValue();
			}
			else
			{
				Log.d("WifiAdapter", "Method \"isTetheringSupported\" not available!!!");
			}
			
		} catch (Exception e) {
			bSupported = false;
			// Method.invoke wraps the target's exception in an InvocationTargetException, so
			// getCause is logged to show the real reason.
			Log.d("WifiAdapterAndroid", "Exception occured: "+e.toString()+e.getCause());
		}
		
		if ( !bSupported)
		{
			Log.d("WifiAdapter", "Access point not supported!!!");
		}
		return bSupported;
	}
	private Method setWifiApEnabled;
	private Method getWifiApConfiguration;
	WifiScanReceiver wifiReceiver = new WifiScanReceiver();
	NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
	WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
	WifiApStateReceiver wifiApStateReceiver = new WifiApStateReceiver();
	private Method isTetheringSupported;
	private Method enforceTetherChangePermission;
	private Method enforceChangePermission;
	/**
	 * Returns false on any failure, including a failed lookup, so callers such as enableWifi treat
	 * "unknown" as "off".
	 */
	public boolean isWifiApEnabled()
	{
		boolean bEnabled = false;
		try 
		{
			bEnabled = ((Boolean)isWifiApEnabled.invoke(m_wifiManager)).booleanValue();
		} catch (Exception e) 
		{
			Log.d("WifiAdapterAndroid", "Exception occured: "+e.toString()+e.getCause());
		}
		return bEnabled;
	}
	/**
	 * Returns the platform's answer, or false if anything throws. A null config with enabled true
	 * fails at the log line, before invoke, and also yields false.
	 */
	public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled)
	{
		boolean b = false;
		try
		{
			if ( enabled )
			{
				if (isWifiEnabled() )
				{
					disableWifi();
				}
				Log.d("WifiAdapter", "Starting hotspot: "+ config.SSID);
			}
			else
			{
				Log.d("WifiAdapter", "Stopping hotspot");
			}
			b = ((Boolean)setWifiApEnabled.invoke(m_wifiManager, config, enabled)).booleanValue();
		} catch (Exception e) 
		{
			Log.d("WifiAdapterAndroid", "Exception occured: "+e.toString()+e.getCause());
		}
		// The DHCP check runs after the invoke whether or not it succeeded.
		DhcpInfo info = m_wifiManager.getDhcpInfo();
		// The DHCP lease is the client's, so it only counts while client wifi is on. Starting the
		// hotspot switches client wifi off, and so does a running hotspot.
		if ( isWifiEnabled() && info.leaseDuration == 0 ) // no lease available
			b = false;
		return b;
	}
	
	/**
	 * Returns null if the lookup failed or the invoke threw.
	 */
	public WifiConfiguration getWifiApConfiguration()
	{
		WifiConfiguration config = null;
		try
		{
			config = (WifiConfiguration)getWifiApConfiguration.invoke(m_wifiManager);
		} catch (Exception e)
		{
			Log.d("WifiAdapterAndroid", "Exception occured: "+e.toString()+e.getCause());
		}
		return config;
	}
	
	/**
	 * SSID and key are stored as given, without the quotes that the client-side factories below
	 * add.
	 */
	public static WifiConfiguration createWpa2ApConfiguration(String sSSID, String sKey, boolean bHidden)
	{
		WifiConfiguration configuration = new WifiConfiguration();
		configuration.SSID = sSSID;
		configuration.preSharedKey = sKey;
		configuration.hiddenSSID = bHidden;
		configuration.status = WifiConfiguration.Status.CURRENT;
		configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		configuration.allowedKeyManagement.set(4); // hidden key management type WPA2_PSK
		return configuration;
	}
	
	  /**
     * Constructs and returns a new configuration for "Open" wifi network
     * @param SSID
     * @return Wifi configuration
     */
    public static WifiConfiguration createOpenWifiConfiguration(String SSID) {
    	// Quoting the SSID marks it as a plain text name, which WifiConfiguration requires;
    	// without the quotes it is read as hex. Open networks need key management NONE and nothing
    	// else.
    	WifiConfiguration config = new WifiConfiguration();

		config.SSID = "\"" + SSID + "\"";
		config.status = WifiConfiguration.Status.DISABLED;
		config.priority = 40;

		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
    }

    /**
     * Constructs and returns a new configuration for "WEP" wifi network
     * @param SSID
     * @param key
     * @return Wifi configuration
     */
    public static WifiConfiguration createWepWifiConfiguration(String SSID, String key) {
    	// The key is quoted, so it is taken as an ASCII key rather than hex digits. Slot 0 is used
    	// for both storing and sending, and both WEP key lengths are allowed.
    	WifiConfiguration config = new WifiConfiguration();

		config.SSID = "\"" + SSID + "\"";
		config.status = WifiConfiguration.Status.DISABLED;
		config.priority = 40;

		config.wepKeys[0] = "\"" + key + "\"";
		config.wepTxKeyIndex = 0;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		return config;
    }

    /**
     * Constructs and returns a new configuration for "WPA2-PSK" wifi network
     * @param SSID
     * @param key
     * @return Wifi configuration
     */
    public static WifiConfiguration createWPA2WifiConfiguration(String SSID, String key) {
    	// Allowing both WPA and RSN, with TKIP and CCMP for pairwise and group ciphers, lets one
    	// configuration match WPA and WPA2 personal networks. The quoted key is read as a
    	// passphrase.
    	WifiConfiguration config = new WifiConfiguration();
    	config.SSID = "\"" + SSID + "\"";
    	config.status = WifiConfiguration.Status.DISABLED;
    	config.priority = 40;

    	config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
    	config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

    	config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

    	config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    	config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

    	config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    	config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    	
    	config.preSharedKey = "\"" + key + "\"";
    	return config;
    }

	/**
	 * Builds a PEAP enterprise login with MSCHAPv2 as the inner method. One value serves as both
	 * identity and user name. Unlike the other client factories, it uses priority 1 and status
	 * ENABLED.
	 */
	public static WifiConfiguration createWPA2EAPWifiConfiguration(String SSID, String IdentityAndUsername, String Password) {
		WifiConfiguration config = new WifiConfiguration();

		config.SSID = "\""+SSID+"\"";
		
		config.priority = 1;
		config.status = WifiConfiguration.Status.ENABLED;
		WifiEnterpriseConfig enterpriseconfig = new WifiEnterpriseConfig();
		
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        
        enterpriseconfig.setIdentity(IdentityAndUsername);
        enterpriseconfig.setPassword(Password);
        enterpriseconfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        enterpriseconfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);

		config.enterpriseConfig = enterpriseconfig;
		return config;
	}
	
	public boolean startWpa2AccessPoint(String sSSID, String sKey, boolean bHidden)
	{
		WifiConfiguration config = createWpa2ApConfiguration(sSSID, sKey, bHidden);
		// The result includes the DHCP lease check done in setWifiApEnabled.
		return setWifiApEnabled(config, true);
	}
	
	/**
	 * A fresh empty configuration is enough, because setWifiApEnabled reads config.SSID only when
	 * enabling.
	 */
	public boolean stopAccessPoint() 
	{
		WifiConfiguration config = new WifiConfiguration();
		return setWifiApEnabled(config, false);
	}
	
	/**
	 * Passes the platform list through unchanged, so it may be null.
	 */
	public List<WifiConfiguration> getConfiguredNetworks()
	{
		List<WifiConfiguration> list = m_wifiManager.getConfiguredNetworks();
		return list;
	}
	
	/**
	 * Returns null when the platform list is null; otherwise an array in the same order.
	 */
	public WifiConfiguration[] getConfiguredNetworksArray()
	{
		WifiConfiguration arrConfigurations[] = null;
		List<WifiConfiguration> list = m_wifiManager.getConfiguredNetworks();
		if (null != list)
		{
			arrConfigurations = new WifiConfiguration[list.size()];
			int i = 0;
			for (WifiConfiguration configuration : list) 
			{
	            arrConfigurations[i] = configuration;
	            i++;
	        }
		}
	    return arrConfigurations;
	}
	
	/**
	 * Returns false if wifi is off or no saved network has this id.
	 */
	public boolean connectToConfiguredWifi(int iWifiID)
	{
		// getConfiguredNetworks can return null, for example while wifi is off; nothing is connected then.
		List<WifiConfiguration> list = m_wifiManager.getConfiguredNetworks();
		boolean bState = false;
		if (null == list)
		{
			return bState;
		}
		
		// iterate over the known networks and find the network that is matching the id
		for (WifiConfiguration configuration : list) 
		{	
			// if ID equals and wifi interface is enabled
            if ((configuration.networkId == iWifiID) && m_wifiManager.isWifiEnabled())
            {
            	// Dropping the current link first lets enableNetwork with true, which disables all
            	// other networks, switch over at once. If enabling fails, reconnect's answer
            	// becomes the result.
            	m_wifiManager.disconnect();

            	bState = m_wifiManager.enableNetwork(configuration.networkId, true);
            	if(!bState)
            	{
            		bState = m_wifiManager.reconnect();
            	}
            }
        }
		return bState;
	}

	/**
	 * Adds the configuration as a new saved network and connects to it, returning reconnect's
	 * answer. The enableNetwork result is ignored.
	 */
	public boolean connectToUnknownWifi(WifiConfiguration config)
	{
		/* To connect to an unknown Wifi network, the config needs to be added with a call
		 * to addNetwork.
		 * A new networkId is generated by this call and must be used to enable and connect
		 * to this network.
		 */
		int iNetworkID = -1;
		boolean bState = false;		
		iNetworkID = m_wifiManager.addNetwork(config);
		// addNetwork returns -1 on failure; in that case no disconnect happens and the call
		// returns false.
		if (-1 != iNetworkID)
		{			
			m_wifiManager.disconnect();
        	m_wifiManager.enableNetwork(iNetworkID, true);
        	bState = m_wifiManager.reconnect();
		}
		else
		{
			Log.d("WifiAdapter", "addNetwork failed!!!");
		}
		return bState;
	}

	/**
	 * securityMode 0 is open, 1 is WEP with Password as the key, 2 is WPA/WPA2 personal and 3 is
	 * PEAP enterprise. IdentityAndUsername is used only for 3. Any other value logs an error and
	 * returns false without touching the connection.
	 */
	public boolean connectToAnyUnknownWifi(String SSID, String IdentityAndUsername, String Password,int securityMode)
    {
		boolean bState = false;
		WifiConfiguration config = null;
		if (securityMode == 0) 
		{
			config = createOpenWifiConfiguration(SSID);
		}
		else if (1 == securityMode)
		{
			config = createWepWifiConfiguration(SSID, Password);
		}
		else if (2 == securityMode)
		{
			config = createWPA2WifiConfiguration(SSID, Password);
		}
		else if (3 == securityMode)
		{
			config = createWPA2EAPWifiConfiguration(SSID, IdentityAndUsername, Password);
		}
		else
		{
			Log.d("WifiAdapter", "Received invalid encryption type");
		}
		if (config != null)
		{
			bState = connectToUnknownWifi(config);
		}
    	return bState;
    }
	
	public void disconnectFromCurrentWifi()
	{
		m_wifiManager.disconnect();
	}
	
	/**
	 * Uses the same securityMode mapping as connectToAnyUnknownWifi but only saves the network.
	 * enableNetwork with false leaves the other networks enabled and does not force a connection.
	 * Returns the new network id, or -1 for an invalid mode or a failed addNetwork.
	 */
	public int addConfiguration(String SSID, String IdentityAndUsername, String Password,int securityMode,boolean bIsHiddenNetwork)
	{
		int iNetworkID = -1;
		WifiConfiguration config = null;
		if (securityMode == 0) 
		{
			config = createOpenWifiConfiguration(SSID);
		}
		else if (1 == securityMode)
		{
			config = createWepWifiConfiguration(SSID, Password);
		}
		else if (2 == securityMode)
		{
			config = createWPA2WifiConfiguration(SSID, Password);
		}
		else if (3 == securityMode)
		{
			config = createWPA2EAPWifiConfiguration(SSID, IdentityAndUsername, Password);
		}
		else
		{
			Log.d("WifiAdapter", "Received invalid encryption type");
		}
		if (config != null)
		{
			// Hidden networks do not broadcast their SSID, so this flag makes the platform probe
			// for them by name.
			config.hiddenSSID = bIsHiddenNetwork;
			iNetworkID = m_wifiManager.addNetwork(config);
			if (-1 != iNetworkID)
			{			
				m_wifiManager.enableNetwork(iNetworkID, false);
			}
		}
		return iNetworkID;
	}
	
	public boolean removeNetwork(int iWifiID)
	{
		return m_wifiManager.removeNetwork(iWifiID);
	}
	
	/**
	 * Builds on WifiInfo.toString and appends a field only when its label is missing. Because
	 * "SSID" is a substring of "BSSID", any text with a BSSID label also passes the SSID check. A
	 * signal level from 0 to 99 is always appended, for example ",Level: 57".
	 */
	public String getConnectionInfo()
	{
		WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
		String sConnectionInfo = wifiInfo.toString();
		if ( !sConnectionInfo.contains("SSID") )
		{
			sConnectionInfo += ",SSID: "+wifiInfo.getSSID();
		}
		if ( !sConnectionInfo.contains("BSSID") )
		{
			sConnectionInfo += ",BSSID: "+wifiInfo.getBSSID();
		}
		if ( !sConnectionInfo.contains("MAC") )
		{
			sConnectionInfo += ",MAC: "+wifiInfo.getMacAddress();
		}
		sConnectionInfo += ",Level: "+ m_wifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
		return sConnectionInfo;
	}

	public DhcpInfo getDhcpInfo()
	{
		return m_wifiManager.getDhcpInfo();
	}
	
	/**
	 * The lock is not reference counted, so repeated acquires stack nothing and one release undoes
	 * them all.
	 */
	public void lockWifi() 
	{
		m_wifiLock.acquire();
	}
	
	public void releaseWifiLock() 
	{
			m_wifiLock.release();
	}
	
	public boolean isWifiLocked()
	{
		return m_wifiLock.isHeld();
	}
	
	/**
	 * Results arrive later through WifiScanReceiver; this returns only whether the scan request
	 * was accepted.
	 */
	public boolean startScan()
	{
		return m_wifiManager.startScan();
	}
	
	// BroadcastReceiver for wifi scan result
	private class WifiScanReceiver extends BroadcastReceiver 	
	{		
		// on Wifi scan results update
		public void onReceive(Context c, Intent intent) 
		{
			// The callback passes no data; the scan results are read through getScanResults.
			onScanResultsAvailableAction();
			Log.d("WifiAdapter", "Received Scan result intent");
		}		
	}
	
	private class NetworkStateReceiver extends BroadcastReceiver 	
	{		
		// on network state change
		public void onReceive(Context c, Intent intent) 
		{
			// For a CONNECTED state, the reported name is replaced by the SSID from the current
			// connection, which may be quoted. For other states the extra info is passed on as is,
			// and it can be null.
			NetworkInfo networkInfo = intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
			String sDetailedState = networkInfo.getDetailedState().toString();

			if(!sDetailedState.isEmpty())
			{
				String sExtraInfo = networkInfo.getExtraInfo();
				NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
				if(NetworkInfo.DetailedState.CONNECTED == detailedState)
				{
					sExtraInfo = m_wifiManager.getConnectionInfo().getSSID();
				}					
				onNetworkStateChangedAction(sExtraInfo, sDetailedState);
			}
			Log.d("WifiAdapter", "Network state changed intent:" + intent.toString() + sDetailedState);
		}		
	}

	private class WifiStateReceiver extends BroadcastReceiver 	
	{		
		// on Wifi state change
		public void onReceive(Context c, Intent intent) 
		{
			// WIFI_STATE_UNKNOWN is passed on when the intent has no state extra.
			int iState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			onWifiStateChangedAction(iState);
			Log.d("WifiAdapter", "Wifi state changed intent:" + intent.toString() + iState);
		}		
	}
	
	private class WifiApStateReceiver extends BroadcastReceiver 	
	{		
		// on access point state change
		public void onReceive(Context c, Intent intent) 
		{
			// The hotspot state arrives under the key "wifi_state"; 0 is passed on when that extra
			// is missing.
			int iState = intent.getIntExtra("wifi_state", 0);
			onWifiApStateChangedAction(iState);
		}		
	}


	private void openWifiSettings() {
		Intent intent;
		
		intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);

		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
		// an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.m_adapterContext.startActivity(intent);
	}

	private void openMobileHotspotSettings() {
		Intent intent;
		
		intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Names the Settings app's tethering screen directly. startActivity throws
		// ActivityNotFoundException on devices without that component.
		ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
		intent.setComponent(cn);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.m_adapterContext.startActivity(intent);
	}

}
