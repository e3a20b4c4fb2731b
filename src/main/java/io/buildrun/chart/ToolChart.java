/*
 * Entry point that boots the Spring context, whose command-line runner in this package performs
 * the generation and then exits.
 */
package io.buildrun.chart;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ToolChart {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(ToolChart.class);
        app.run(args);
    }
}
