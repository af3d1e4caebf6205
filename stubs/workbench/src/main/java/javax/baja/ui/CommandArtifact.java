package javax.baja.ui;

/** Stand-in for the workbench's CommandArtifact: what a command leaves to undo. */
public interface CommandArtifact
{
}
