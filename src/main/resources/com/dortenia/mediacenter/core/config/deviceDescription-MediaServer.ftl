<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0" xmlns:dlna="urn:schemas-dlna-org:device-1-0">
	<specVersion>
		<major>1</major>
		<minor>0</minor>
	</specVersion>
	<device>
		<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>
		<friendlyName>${friendlyName}</friendlyName>
		<manufacturer>mediacenter</manufacturer>
		<modelDescription>Media Server</modelDescription>
		<modelName>Media Server</modelName>
		<modelNumber>1.0</modelNumber>
		<UDN>${udn}</UDN>
		<dlna:X_DLNADOC>DMS-1.50</dlna:X_DLNADOC>
		<iconList>
			<icon>
				<mimetype>image/png</mimetype>
				<width>48</width>
				<height>48</height>
				<depth>24</depth>
				<url>/icon.png</url>
			</icon>
		</iconList>
		<serviceList>
			<service>
				<serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>
				<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>
				<SCPDURL>/ContentDirectory/scpd.xml</SCPDURL>
				<controlURL>/ContentDirectory/control</controlURL>
				<eventSubURL>/ContentDirectory/event</eventSubURL>
			</service>
			<service>
				<serviceType>urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1</serviceType>
				<serviceId>urn:microsoft.com:serviceId:X_MS_MediaReceiverRegistrar</serviceId>
				<SCPDURL>/MediaReceiverRegistrar/scpd.xml</SCPDURL>
				<controlURL>/MediaReceiverRegistrar/control</controlURL>
				<eventSubURL>/MediaReceiverRegistrar/event</eventSubURL>
			</service>
		</serviceList>
	</device>
</root>
