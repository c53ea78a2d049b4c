package zenvizo.superviser;

/**
 * The human tasks of a process ("work" port); its operations are the activities.
 */
public class UserCell extends ResourceCell {
}
