package jex.task;

/**
 * Marker of a service's Java task class (plugin actions implement it).
 */
public interface ITask
{
}
