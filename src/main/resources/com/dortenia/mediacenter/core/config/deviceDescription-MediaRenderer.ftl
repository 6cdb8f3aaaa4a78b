<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0" xmlns:dlna="urn:schemas-dlna-org:device-1-0">
	<specVersion>
		<major>1</major>
		<minor>0</minor>
	</specVersion>
	<device>
		<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
		<friendlyName>${friendlyName}</friendlyName>
		<manufacturer>mediacenter</manufacturer>
		<modelDescription>Media Renderer</modelDescription>
		<modelName>Media Renderer</modelName>
		<modelNumber>1.0</modelNumber>
		<UDN>${udn}</UDN>
		<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>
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
				<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>
				<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
				<SCPDURL>/RenderingControl/scpd.xml</SCPDURL>
				<controlURL>/RenderingControl/control</controlURL>
				<eventSubURL>/RenderingControl/event</eventSubURL>
			</service>
			<service>
				<serviceType>urn:schemas-upnp-org:service:RemoteControl:1</serviceType>
				<serviceId>urn:upnp-org:serviceId:RemoteControl</serviceId>
				<SCPDURL>/RemoteControl/scpd.xml</SCPDURL>
				<controlURL>/RemoteControl/control</controlURL>
				<eventSubURL>/RemoteControl/event</eventSubURL>
			</service>
		</serviceList>
	</device>
</root>
