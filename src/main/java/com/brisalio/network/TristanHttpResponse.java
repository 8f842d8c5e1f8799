package com.brisalio.network;

import java.util.HashMap;
import java.util.Map;

/**
 * What a server delegate answers: a status (200 unless set), headers, and a body that is a File,
 * an InputStream or a byte[].
 */
public class TristanHttpResponse {
    public int status = 200;
    public Object body;
    public final Map<String, String> headers = new HashMap<String, String>();
}
