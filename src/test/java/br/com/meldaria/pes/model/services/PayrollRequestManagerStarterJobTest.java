/*
 * Checks the job's schedule and one direct run through Start.execute, which answers with JSON
 * text. The cron expression names day 31 of month 2, which never occurs, so the schedule never
 * fires. A direct run reports status 1.
 */
package br.com.meldaria.pes.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.ws.Start;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class PayrollRequestManagerStarterJobTest {

    @Test
    void schedulerLoadStartsTheManagerAndNeverSchedulesARun() throws Throwable {
        JsonObject config = JsonParser.parseString(Start.execute("job", "PayrollRequestManagerStarterJob", "getScheduleConfig")).getAsJsonObject();
        assertEquals("* * 31 2 *", config.get("result").getAsString());
        JsonObject run = JsonParser.parseString(Start.execute("job", "PayrollRequestManagerStarterJob")).getAsJsonObject();
        assertEquals("1", run.get("status").getAsString());
    }
}
