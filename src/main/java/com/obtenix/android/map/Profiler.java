/*
 * Times named sections in seconds and reports them as one JSON string. Each key maps to a
 * TimeObject, where Start records a start time and Stop adds the time since then to a running
 * total. Repeated Start and Stop pairs on the same key therefore accumulate. MapToJsonString
 * outputs each key with its total.
 */
package com.obtenix.android.map;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Profiler {

    private HashMap<String, TimeObject> m_timeData;

    public Profiler() {
        m_timeData = new HashMap<>();
    }

    /**
     * Starting an existing key resets its start time but keeps its accumulated total.
     */
    public void Start(final String  mapKey) {
        iStart(mapKey);
    }

    public int iStart(final String  mapKey) {
        TimeObject timeItem = new  TimeObject();

        if(false == m_timeData.containsKey(mapKey)) {
            m_timeData.put(mapKey, timeItem);
        }

        // The -1 argument tells SetStart to read the system clock.
        m_timeData.get(mapKey).SetStart(-1);

        return 0;
    }

    public void Stop(final String  mapKey) {
        iStop(mapKey);
    }

    /**
     * Returns -1 for a key that was never started; otherwise it adds the interval.
     */
    public int iStop(final String  mapKey) {
        int result = 0;

        if(false == m_timeData.containsKey(mapKey)) {
            return -1;
        }
        m_timeData.get(mapKey).SetEnd(-1);

        return result;
    }

    public String MapToJsonString() {
        JSONObject data = new JSONObject();

        for (Map.Entry<String, TimeObject> tuple : m_timeData.entrySet())
        {
            try {
                data.put(tuple.getKey(), tuple.getValue().GetTimeElapsed());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data.toString();
    }

    class TimeObject {

        /**
         * Converts millisecond clock readings to seconds.
         */
        private static final long MILLI_PER_SECOND = 1000;
        private boolean m_isStarted = false;
        private double m_elapsed = 0.0;
        private double m_start = 0.0;
        private double m_end = 0.0;

        public TimeObject() {

        }

        public void SetStart(double time) {
            // For example, a reading of 10500 ms becomes a start of 10.5.
            if (-1 == time) {
                long timeMillis = System.currentTimeMillis();
                m_start = timeMillis / (double) MILLI_PER_SECOND;
            } else {
                m_start = time;
            }

        }

        public void SetEnd(double time) {
            boolean isClock = false;

            if (-1 == time) {
                long now = System.currentTimeMillis();
                time = now / (double) MILLI_PER_SECOND;
                isClock = true;
            }

            m_end = time;

            // Clock readings accumulate: a run from 10.0 to 12.5 adds 2.5, and a second run from
            // 20.0 to 21.0 brings the total to 3.5. An explicit time replaces the total instead.
            if (isClock){
                m_elapsed += GetElapsed();
            } else {
                m_elapsed = GetElapsed();
            }

            // Both times are zeroed, so each Stop must follow a fresh Start.
            m_start = 0.0;
            m_end = 0.0;
        }

        public double GetTimeElapsed() {
            return m_elapsed;
        }

        public double GetElapsed() {
            return (m_end - m_start);
        }
    }
}
