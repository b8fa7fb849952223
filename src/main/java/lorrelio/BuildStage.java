/*
 * Lists four build stages: release, sandbox, stage and stage simulator.
 */
package lorrelio;

public enum BuildStage {
    RELEASE,
    SANDBOX,
    STAGE,
    STAGE_SIMULATOR,
}
