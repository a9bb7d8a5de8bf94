-- The service registry's table (entity com.allavan.system.accessClient.ServiceEndpoint, see
-- WEB-INF/config/xsd/ServiceEndpoint.xsd) and its key sequence. Run once per data source
-- UddiServiceDS when it is first used; safe to run again.
CREATE TABLE IF NOT EXISTS "ServiceEndpoint" (
	"globalId" VARCHAR(64) NOT NULL PRIMARY KEY,
	"host" VARCHAR(255),
	"port" VARCHAR(255),
	"protrol" VARCHAR(255),
	"context" VARCHAR(255),
	"serviceName" VARCHAR(255),
	"type" VARCHAR(255),
	"order" VARCHAR(255),
	"appName" VARCHAR(255),
	"extension1" VARCHAR(4000),
	"extension2" VARCHAR(4000),
	"extension3" VARCHAR(4000),
	"extension4" VARCHAR(4000),
	"extension5" VARCHAR(4000),
	"extension6" VARCHAR(4000)
);
CREATE INDEX IF NOT EXISTS "ServiceEndpoint_lookup" ON "ServiceEndpoint" ("appName", "serviceName", "type");
CREATE SEQUENCE IF NOT EXISTS "SEQ_globalId";
