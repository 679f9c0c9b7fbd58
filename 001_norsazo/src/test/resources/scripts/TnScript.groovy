// A test script as onehub-test runs it (-s): sends a document to TN over Http, then reads it back
// through Wm services, with MapUtil paths and an IDataMap pipeline.
class TnScript {

    @Test
    void documentIsReceivedRecognisedAndViewed() {
        Map response = Http.post("/invoke/oh.runtime.pub.services:receive")
            .body("<Order><Header><Sender>ACME</Sender><Receiver>GLOBEX</Receiver><OrderNumber>PO-9</OrderNumber></Header></Order>", "text/xml")
            .responseBodyAs(Map)
            .execute()
        assertEquals(200, MapUtil.getInt(response, "status/code"))
        String internalId = MapUtil.getString(response, "body/bizdoc/InternalID")

        Map doctype = Wm.invoke("oh.dev.tn:getDoctypeType", [doctypeName: MapUtil.getString(response, "body/bizdoc/DocType/TypeName")])
        assertEquals("1", doctype.doctypeType)

        IDataMap input = new IDataMap()
        input.put("internalId", internalId)
        input.put("getRelated", "false")
        IData output = Wm.invoke("wm.tn.doc:viewAs", input.getIData())
        assertEquals("PO-9", MapUtil.getString(output, "bizdoc/DocumentID"))
        assertEquals(internalId + ".xml", MapUtil.getString(output, "bizdoc/Attributes/ci_OutputFilename"))
        assertEquals("DONE", new IDataMap(MapUtil.getIData(output, "bizdoc")).get("SystemStatus"))
    }
}
