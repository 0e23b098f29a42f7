package com.cs.software.engine.schema;

import java.util.List;
import java.util.Map;

/**
 * The engine's configuration, loaded from one JSON file by JSONUtil.setSchemaConfigFile: the
 * database connection, the cloud file services, the Kafka client properties and the tables.
 */
public interface SchemaConfigIntf
{
    /**
     * Builds the map of the tables by name from the table list.
     */
    public void buildTableMap();

    /**
     * The keys of DataStoreUtil.connectToDB: PoolName, DatabaseClassName, DatabaseName, IPAddr,
     * PortNumber, User, Password, Encrypted and EncryptClassName.
     */
    public Map<String, String> getDatabaseMap();

    /**
     * Each key names a cloud (OS, AWS, GOOGLE, AZURE) and each value its file service class.
     */
    public Map<String, String> getCloudFileMap();

    /**
     * Kafka client properties, such as bootstrap.servers.
     */
    public Map<String, String> getKafkaMap();

    /**
     * The tables by name, as built by buildTableMap.
     */
    public Map<String, TableInfo> getTableMap();

    /**
     * Replaces the table list and builds the table map again.
     */
    public void setTableInfo(List<TableInfo> aTableInfo);
}
