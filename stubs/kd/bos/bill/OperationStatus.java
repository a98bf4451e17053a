// Stand-in for the host report platform, written from this project's calls.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
