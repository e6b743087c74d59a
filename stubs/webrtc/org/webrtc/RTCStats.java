// Stand-in for WebRTC's native engine (org.webrtc): plain Java, only the members this app calls.
package org.webrtc;

import java.util.Map;

import org.json.JSONObject;

public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }

    /** The entry as one JSON object: timestampUs, type, id, then the members in their order. */
    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("{\"timestampUs\":").append(timestampUs)
                .append(",\"type\":").append(JSONObject.quote(type))
                .append(",\"id\":").append(JSONObject.quote(id));
        for (Map.Entry<String, Object> member : members.entrySet()) {
            Object value = member.getValue();
            json.append(',').append(JSONObject.quote(member.getKey())).append(':')
                    .append(value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
        }
        return json.append('}').toString();
    }
}
