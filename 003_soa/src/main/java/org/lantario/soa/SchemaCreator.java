/*
 * Spring bean that, once its properties are set, prepares a database: it picks a DdlUtils platform
 * for the injected DataSource, brings the schema in line with an XML model, then runs an SQL
 * batch. The model comes from setDatabase or else is parsed from databaseResource, and the script
 * comes from setSqlScript or else is read from sqlScriptResource. Schema work runs before the
 * script, and continueOnError is passed to both steps.
 */
package org.lantario.soa;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.sql.DataSource;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Database;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

public class SchemaCreator implements InitializingBean {
	
	private Platform platform;
	private Database database;
    
    private Resource databaseResource;
    private String sqlScript;
    private Resource sqlScriptResource;
    
    private DataSource dataSource;
    /**
     * When true, existing tables are altered to match the model; when false, tables are only
     * created.
     */
    private boolean updateSchema = true;
    private boolean doDrops = true;
    private boolean modifyColumns = true;
    private boolean continueOnError = false;
    
    public void afterPropertiesSet() throws Exception {  
        // Fails before any resource is read, since the platform is derived from the DataSource.
        if (dataSource == null){
            throw new NullPointerException("dataSource is null");
        }
        platform = PlatformFactory.createNewPlatformInstance(dataSource);
        
        // A model given through setDatabase takes precedence, so databaseResource is read only
        // when no model is set.
        if (database == null && databaseResource != null) {
            InputStream is = databaseResource.getInputStream();
            try {
                DatabaseIO io = new DatabaseIO();
                io.setValidateXml(false);
                database = io.read(new InputStreamReader(is));
            }
            finally {
                is.close();
            }
        }   
        if (database != null) {
            if (isUpdateSchema()) {
                platform.alterTables(database, continueOnError);
            }
            else {
                // The false argument asks DdlUtils not to drop existing tables before creating
                // them.
                platform.createTables(database, false, continueOnError);
            }
        }
        
        // An inline script takes precedence over the resource, as with the model.
        if (sqlScript == null && sqlScriptResource != null) {
            InputStream is = sqlScriptResource.getInputStream();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the copy loop.
                while ((length = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, length);
                }
                // Decodes with the platform default charset.
                sqlScript = baos.toString();
            }
            finally {
                is.close();
            }
        }
        // Runs after schema creation, so the script can refer to the tables just built.
        if (sqlScript != null) {
            platform.evaluateBatch(sqlScript,continueOnError);
        }
    }

	public Database getDatabase() {
		return database;
	}

	public void setDatabase(Database database) {
		this.database = database;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public boolean isUpdateSchema() {
		return updateSchema;
	}

	public void setUpdateSchema(boolean updateSchema) {
		this.updateSchema = updateSchema;
	}

    public Resource getDatabaseResource() {
        return databaseResource;
    }

    public void setDatabaseResource(Resource databaseResource) {
        this.databaseResource = databaseResource;
    }

    public Resource getSqlScriptResource() {
        return sqlScriptResource;
    }

    public void setSqlScriptResource(Resource sqlResource) {
        this.sqlScriptResource = sqlResource;
    }
    
    public String getSqlScript() {
        return sqlScript;
    }

    public void setSqlScript(String sqlScript) {
        this.sqlScript = sqlScript;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

}
