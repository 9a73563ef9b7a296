// Stand-in for the LViS SDK's trivia element (not available): a poll the user votes on.
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.BasePoll;

public class Trivia extends BasePoll
{
}
