/*
 * Spring Boot runs this after startup; it calls the generator once and ends the JVM with exit code
 * 0 on success, or 1 if any failure was recorded.
 */
package io.buildrun.chart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class ChartRunner implements CommandLineRunner {


    @Autowired
    ChartGenerator chartGenerator;

    @Override
    public void run(String... args) throws Exception {
        boolean success = chartGenerator.execute(args);
        if(success) {
            System.exit(0);
        }else {
            System.exit(1);
        }
    }
}
