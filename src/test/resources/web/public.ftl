public ${template} uid:${session.uid!"none"}
