// Stand-in for the maker's allocation-counting test base (the framework can't be had). The counts come
// from java-allocation-instrumenter, whose agent (-javaagent) must be loaded in the test JVM.
package com.galvitor.tests.objectinstrumentation;

import com.galvitor.tests.BaseTest;
import com.google.monitoring.runtime.instrumentation.AllocationRecorder;
import com.google.monitoring.runtime.instrumentation.Sampler;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public abstract class ObjectInstrumentationTest extends BaseTest implements Sampler {
  protected final LongAdder totalObjectCount = new LongAdder();
  private final Map<String, LongAdder> histogram = new ConcurrentHashMap<>();
  private InstrumentationType[] types = { InstrumentationType.ALL };
  private int histogramThreshold;

  protected void setTypes(InstrumentationType[] types) {
    this.types = types;
  }

  protected void setHistogramThreshold(int histogramThreshold) {
    this.histogramThreshold = histogramThreshold;
  }

  protected void startSampling() {
    totalObjectCount.reset();
    histogram.clear();
    AllocationRecorder.addSampler(this);
  }

  /** Stops counting and writes the types allocated at least histogramThreshold times to the report. */
  protected void stopSampling() throws IOException {
    AllocationRecorder.removeSampler(this);
    Path report = Paths.get("target", "test-logs", "allocation_report.log");
    Files.createDirectories(report.getParent());
    try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(report))) {
      out.printf("total %d (types %s)%n", totalObjectCount.longValue(), java.util.Arrays.toString(types));
      histogram.entrySet().stream()
          .filter(e -> e.getValue().longValue() >= histogramThreshold)
          .sorted((a, b) -> Long.compare(b.getValue().longValue(), a.getValue().longValue()))
          .forEach(e -> out.printf("%d %s%n", e.getValue().longValue(), e.getKey()));
    }
  }

  @Override
  public void sampleAllocation(int count, String desc, Object newObj, long size) {
    totalObjectCount.increment();
    histogram.computeIfAbsent(desc, d -> new LongAdder()).increment();
  }
}
