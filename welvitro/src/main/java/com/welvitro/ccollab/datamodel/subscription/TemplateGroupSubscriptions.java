/*
 * Groups template subscriptions by role and review template: the template comes from the first
 * subscription and is the subject that GroupSubscriptions compares and hashes, so entries match
 * when their templates are equal.
 */
package com.welvitro.ccollab.datamodel.subscription;

import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.ReviewTemplate;

/**
 * A group's template subscriptions (to reviews of a template) that are alike: same role, same template.
 */
public class TemplateGroupSubscriptions extends GroupSubscriptions
{
    public TemplateGroupSubscriptions( Subscription subscription )
    {
        super( subscription );
    }

    public ReviewTemplate getTemplate()
    {
        return getFirst().getTemplate();
    }

    @Override
    protected Object getSubject()
    {
        return getTemplate();
    }
}
