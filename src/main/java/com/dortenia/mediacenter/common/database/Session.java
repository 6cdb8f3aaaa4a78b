/*
 * Loads the driver class and connection url from jdbc.properties, found beside this class on the
 * class path, opens a JDBC connection and keeps it so that close can release it.
 */
package com.dortenia.mediacenter.common.database;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One JDBC connection, made from the driver and url in jdbc.properties beside this class.
 */
public class Session
{
    public static final String SETTINGS_FILE = "jdbc.properties";
    
    private Connection connection;
    
    public Connection openConnection() throws SQLException
    {
        Properties settings = new Properties();
        try(InputStream in = Session.class.getResourceAsStream(SETTINGS_FILE))
        {
            settings.load(in);
            // Loading the driver class lets it register with DriverManager before the connection
            // is requested.
            Class.forName(settings.getProperty("driver"));
        }
        catch(IOException | ClassNotFoundException e)
        {
            throw new SQLException("Can not read " + SETTINGS_FILE, e);
        }
        // Each call opens a new connection and replaces the stored one, so close acts only on the
        // latest.
        connection = DriverManager.getConnection(settings.getProperty("url"));
        return connection;
    }
    
    public void close() throws SQLException
    {
        // Calling close before any connection is opened does nothing.
        if(null != connection)
        {
            connection.close();
        }
    }
}
