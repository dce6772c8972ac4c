// Stand-in for the host platform: what a finished task reported; data is the JSON of its custom data.
package kd.bos.schedule.api;

public class TaskInfo {

    private String jobId;
    private int progress;
    private String data;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
