package com.cs.software.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONUtilTest
{
    private static final String CONFIG = "src/main/resources/SchemaConfig.json";

    @Test
    void loadsSchemaConfigFileAndConnects() throws Exception
    {
        JSONUtil.schemaConfigIntf = null;
        Variables.PASSWORD_CLASS = null;
        JSONUtil.setSchemaConfigFile(CONFIG);
        assertEquals("com.cs.software.engine.util.key.DatabasePWDEncryption", Variables.PASSWORD_CLASS);
        assertEquals(FileUtil.class, CloudFactory.getInstance().getCloudService("FileService").getClass());

        Map<String, String> dbMap = JSONUtil.schemaConfigIntf.getDatabaseMap();
        DataStoreUtil dataStore = new DataStoreUtil();
        dataStore.connectToDB(dbMap);
        dataStore.setDataStorePoolName(dbMap.get("PoolName"));
        assertEquals("1", dataStore.getData("SchemaConfigTest", "SELECT 1 AS ONE", null).getFieldStr(0, "ONE"));
    }

    @Test
    void bytesReloadWhilePathLoadsOnce() throws Exception
    {
        JSONUtil.schemaConfigIntf = null;
        JSONUtil.setSchemaConfigFile(CONFIG);
        JSONUtil.setSchemaConfigFile("no/such/SchemaConfig.json");
        assertEquals("localhost:9092", JSONUtil.schemaConfigIntf.getKafkaMap().get("bootstrap.servers"));

        String json = Files.readString(Path.of(CONFIG)).replace("localhost:9092", "localhost:9093");
        JSONUtil.setSchemaConfigFile(json.getBytes("UTF-8"));
        assertEquals("localhost:9093", JSONUtil.schemaConfigIntf.getKafkaMap().get("bootstrap.servers"));
        JSONUtil.setSchemaConfigFile(Files.readAllBytes(Path.of(CONFIG)));
    }

    @Test
    void convertsToAndFromJSON() throws Exception
    {
        String text = "a\"b\\c/d\n\t\u0001\u001fé";
        String json = "\"" + JSONUtil.convertToJSON(text) + "\"";
        assertEquals(text, JSONUtil.getObjectFromData(json.getBytes("UTF-8"), String.class));

        Map<String, Object> data = Map.of("NAME", text, "COUNT", 2);
        byte[] bytes = JSONUtil.getJSONData(data).getBytes("UTF-8");
        assertEquals(data, JSONUtil.getObjectFromData(bytes, Map.class));
    }
}
